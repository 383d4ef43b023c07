/*
 * Builds, saves and renders custom reports for one user. It loads a saved report definition into
 * per-user settings, writes those settings back as rows of a DataObject, turns them into SQL, and
 * fills compiled JasperReports designs to produce the exported bytes. Almost every getter and
 * setter reads or writes ReportUtil's user report properties under a key made of the user id plus
 * a suffix, so that state outlives the object and is shared by every instance with the same user
 * id. The usual order is to load (fetchAllData, editReport, or setters from a form), then build
 * SQL with getQuery, then call a generate method. A generate method compiles a .jasper file under
 * reports/<userId>, fills and exports it, and for on-screen runs stores the fill parameters and
 * printed report so the preview, paging and export methods can reuse them. Query reports take raw
 * SQL instead, which must pass a read-only check and a reserved-table check before it runs on a
 * read-only database user.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.form.SummaryReportHandlerForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.reports.apifw.data.APIMatrixReportData;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.data.APITabularReportData;
import com.calvodex.servicedesk.reports.data.ReportData;
import com.calvodex.servicedesk.reports.utils.ReportType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.reports.zchart.DataConstructor;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import javax.servlet.http.HttpServletResponse;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.export.Exporter;
import org.apache.commons.io.IOUtils;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.lang.reflect.Constructor;
import net.sf.jasperreports.engine.JRDataSource;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.utils.CustomReportContext;
import net.sf.jasperreports.engine.ReportContext;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import net.sf.jasperreports.engine.JRVirtualizationHelper;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.util.ResourceBundle;
import java.util.Set;
import java.sql.ResultSetMetaData;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.FilterReadOnlyQueries;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.sdpswissql.FormulaEncoder;
import com.calvodex.servicedesk.reports.sdpswissql.FromTableFetcher;
import com.calvodex.servicedesk.reports.sdpswissql.OldSchemaReplacer;
import java.sql.Statement;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.servicedesk.tools.BackUpRestorePasswordProvider;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;

public class CoreReportDesigner {

	private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());

	/**
	 * Public limits for other classes. 31457280 is 30 × 1048576, and 1048576 is 1024 × 1024.
	 */
	public static final int VIRTUALIZER_MAX_SIZE = 100;
	public static final int MAX_INLINE_REPORT_SIZE = 31457280;
	public static final int RESPONSE_DATA_CHUNK_SIZE = 1048576;
    
    /**
     * Prefix of every per-user property key, such as userId + "_reportType", and the name of the
     * per-user directory under reports where .jasper designs are compiled. A null id turns the
     * prefix into the text "null", so a user must be bound before settings are stored or read.
     */
    private Long userId = null;
	// To Store the additional href columns
	private ArrayList<Long> hrefids = new ArrayList<Long>();
	/**
	 * Unlike most settings, these two flags live only in this object, not in the per-user property
	 * store, so a new instance starts with both false. addNew writes them to CustomReport_Summary,
	 * and generateReport leaves out the detail band when summaryOnly is true.
	 */
	private boolean pageSummary=false;
	private boolean summaryOnly=false;
	/**
	 * When true, getQuery collects every java.util.Date column as alias.column and wraps each
	 * occurrence in longtodate(...) in the finished report and shown SQL strings.
	 */
	private boolean retainDateFormat=false;
	/**
	 * Report SQL text from the last getQuery call, after custom criteria and the text replacements
	 * at the end of that method. getReportQuery returns it, and it stays null until getQuery has
	 * run on this instance.
	 */
	private String rquery=null;
	/**
	 * Page count of the last summary fill or getPage restore; the generate methods append it to
	 * their log summary through getNumberOfPages.
	 */
	private int noOfPages=0;
	/**
	 * Page count of the last query report fill. generateSQLReport also copies it into the property
	 * store under "_noOfPagesForQ", so getQNumberOfPages can read it from any instance for the
	 * same user.
	 */
	private int noOfPagesForQ=0;
	private Properties prop=null;
	/**
	 * Report ids read from the FailedQuery and SucceedQuery HTML logs.
	 * loadSuccessAndFailedReportIds loads them once per instance and addInFile extends them.
	 * generateSQLReport tries the old-schema rewrite on a saved report only when its id is in
	 * neither list.
	 */
	private LinkedList<Long> failedQueryReportId = null;
    private LinkedList<Long> succeedQueryReportId = null;
    private JSONObject uerAdditionalfields = null;
    /**
     * Resolved once when the object is created. addInFile and loadSuccessAndFailedReportIds build
     * the SucceedQuery.html and FailedQuery.html paths from it.
     */
    private String logFolderPath = SDDataManager.getInstance().getLogDir();
    /**
     * Used by the string "starts with" and "ends with" criteria so a value stored inside a
     * <div>...</div> wrapper still matches. For example, a prefix ab is matched both as ab* and as
     * <div>ab*.
     */
    private String openTag = "<div>";
    private String closeTag = "</div>";

	public CoreReportDesigner(){
		
	}
    
    /**
     * Binds the instance to a user; every stored setting below is read and written under this id.
     */
    public CoreReportDesigner(Long userId) {
        this.userId = userId;
    }

	/**
	 * Changing the id points every getter at another user's stored settings. Values stored under
	 * the old id stay in the store untouched.
	 */
	public void setUserID(Long userId) {
        this.userId = userId;
    }
    
	public Long getUserId() {
        return userId;
    }

	public Properties getProperties(){
		return prop;
	}
	
	public void setProperties(Properties p){
		this.prop=p;
	}

	public int getNumberOfPages()
	{

		return noOfPages;
	}

	/**
	 * Reads the page count from the shared store rather than from noOfPagesForQ, so it sees a
	 * count produced by any instance for the same user. It gives 0 before any query report has run
	 * for that user.
	 */
	public long getQNumberOfPages()
	{
		long pageSize=0;

		Long pages= (Long)ReportUtil.getInstance().getUserReportProperties(this.userId+"_noOfPagesForQ");
		if(pages!=null)
		{
			pageSize=pages;
		}
		return pageSize;
	}
	
	/**
	 * Loads only what a quick view needs for a saved report: module, translated name and title,
	 * and report type. Tabular and summary types also get their display columns, and tabular
	 * reports their chart settings. Query reports stop right after the type is set, and both
	 * matrix kinds stop after the matrix kind and date filter are stored. A type id outside 1 to 5
	 * sets no report type but still loads display columns and the date filter.
	 */
	public void fetchNarrowData(Long reportId, Locale loc) throws Exception {

    	APITabularReportData tReportData = APITabularReportData.getInstance();
		HashMap hash = tReportData.getReportInformation(reportId);
		// CHART_ID may be absent; chartId then stays 0 and is passed to the chart-family tests as
		// is.
		long chartId = 0;
		if(hash.get("CHART_ID") != null)
		{
			chartId = Long.parseLong(hash.get("CHART_ID").toString());
		}
       	setModuleID((Long)hash.get("MODULE_ID"));
		String rn = (String)hash.get("REPORT_NAME");
		String rt = (String)hash.get("REPORT_TITLE");
		SDResourceBundle bnd = new SDResourceBundle(loc);
		// Stored names may be resource keys. When the bundle lookup throws, the stored text is
		// kept unchanged, so a plain title typed by a user survives as written.
		try
		{
			rt = bnd.getString(rt);
		}
		catch(Exception e)
		{}
		try
		{
			rn = bnd.getString(rn);
		}
		catch(Exception e)
		{}
		setReportTitle(rt);
		setReportName(rn);
		// The type id is compared as text: 1 tabular, 2 query, 3 simple matrix, 4 advanced matrix,
		// 5 summary. This is the mapping addNew applies in reverse when it saves, together with 6
		// audit, 7 CI history and 8 request metrics.
		String reportTypeId = hash.get("REPORTTYPE_ID").toString();
		if("1".equals(reportTypeId)) {
		    setReportType("Tabular Reports");
		}
		else if("2".equals(reportTypeId))   {
		    setReportType("QTabular Reports");
		    return;
        }
		else if("3".equals(reportTypeId))   {
			setReportType("Matrix Reports");
			setMatrixReportType("simple");
			tReportData.setDateFilterData(reportId,this);
			return;
		}
		else if("4".equals(reportTypeId))   {
			setMatrixReportType("advanced");
			setReportType("Matrix Reports");
			tReportData.setDateFilterData(reportId,this);
			return;
		}
        else if("5".equals(reportTypeId))   {
            setReportType("Summary Reports");
        }
		// Reached for types 1 and 5 and for any unlisted id. Display columns are loaded without
		// the sort, grouping and summary settings that fetchAllData adds.
		setDisplayColumnList(tReportData.getDisplayColumns(reportId, false));
		if("1".equals(reportTypeId))
		{
			// Only one chart family's properties are loaded. The tests run in this order, so a
			// chart id that passes an earlier test never reaches a later one; addNew and getQuery
			// test in the same order.
			if(ReportUtil.getInstance().isSingleSeriesChart(chartId))
			{
				tReportData.setPieChartProperties(reportId, chartId, this);
			}
			else if(ReportUtil.getInstance().isBarChartFamily(chartId))
			{
				tReportData.setBarChartProperties(reportId, chartId ,this);
			}
			else if(ReportUtil.getInstance().isMultiSeriesChart(chartId))   {
				tReportData.setLineChartProperties(reportId, chartId,this);
			}
			else if(ReportUtil.getObject().isTimeSeriesChart(chartId))   {
				tReportData.setTimeChartProperties(reportId, chartId, this);
			}
			else if(ReportUtil.getObject().isAreaChart(chartId))   {
				tReportData.setAreaChartProperties(reportId, chartId,this);
			}
		}
	    // The date filter is loaded last for every type that gets this far.
	    tReportData.setDateFilterData(reportId,this);
   }

	/**
	 * Loads a summary report for generation: module, translated name and title, criteria, type,
	 * and the ordered sub-report ids. The ids are stored both as the sub-report list and as the
	 * display column list. With no sub-reports neither list is written, so values stored earlier
	 * remain. The date filter comes from the private setDateFilterData of this class rather than
	 * from the API data class.
	 */
	public void fetchAllSummaryData(Long reportId, Locale loc) throws Exception {

		APIReportData reportData = APIReportData.getInstance();
		HashMap hash = reportData.getReportInformation(reportId);
		setModuleID((Long)hash.get("MODULE_ID"));
		String rn = (String)hash.get("REPORT_NAME");
		String rt = (String)hash.get("REPORT_TITLE");
		SDResourceBundle bnd = new SDResourceBundle(loc);
		try
		{
			rt = bnd.getString(rt);
		}
		catch(Exception e)
		{}
		try
		{
			rn = bnd.getString(rn);
		}
		catch(Exception e)
		{}
		setReportTitle(rt);
		setReportName(rn);
		setCriteriaDetails(ReportData.getInstance().getCriteriaFrom(reportId, loc));
		setReportType("Summary Reports");
		ArrayList dc = getSubReportIDs(reportId);
		int len = dc.size();
		if(len>0)
		{
			Long[] tmp = new Long[len];
			// Each id is rebuilt from its text form, so the stored array holds Long values
			// whatever numeric type the row returned.
			for(int i=0; i<len; i++)
			{
				tmp[i] = new Long(dc.get(i).toString());
			}
			setSubReportIds(tmp);
			setDisplayColumnList(tmp);
		}
		setDateFilterData(reportId, (SummaryReportHandlerForm)null);
	}

    public void fetchAllData(Long reportId, Locale loc) throws Exception {
       	// Same as the three-argument form with no request.
       	fetchAllData(reportId, loc, null);
    }

    /**
     * Loads every setting of a saved report into the store before generation. Name and title pass
     * through replaceVulnarableChar before translation. Criteria are stored before the type
     * dispatch, so matrix reports keep them too; matrix reports return early after
     * APIMatrixReportData fills their form and date filter. Request metrics reports (8) load their
     * grouping columns and skip the tabular group column. Totals, summary flags and chart settings
     * are loaded only for tabular reports (1).
     */
    public void fetchAllData(Long reportId, Locale loc, HttpServletRequest request) throws Exception {
    	ReportUtil rUtil = ReportUtil.getInstance();
    	APITabularReportData tReportData = APITabularReportData.getInstance();
		HashMap hash = tReportData.getReportInformation(reportId);
	  	long chartId = 0;
		if(hash.get("CHART_ID") != null)
		{
			chartId = Long.parseLong(hash.get("CHART_ID").toString());
		}
	   	setModuleID((Long)hash.get("MODULE_ID"));
		String rn = (String)hash.get("REPORT_NAME");
		rn = StringUtil.getInstance().replaceVulnarableChar(rn);
		String rt = (String)hash.get("REPORT_TITLE");
		rt = StringUtil.getInstance().replaceVulnarableChar(rt);
		SDResourceBundle bnd = new SDResourceBundle(loc);
		try
		{
			rt = bnd.getString(rt);
		}
		catch(Exception e)
		{}
		try
		{
			rn = bnd.getString(rn);
		}
		catch(Exception e)
		{}
		setReportTitle(rt);
		setReportName(rn);

       String reportTypeId = hash.get("REPORTTYPE_ID").toString();
		setCriteriaDetails(ReportData.getInstance().getCriteriaFrom(reportId, loc));
		if("1".equals(reportTypeId)) {
			setReportType("Tabular Reports");
		}
		else if("2".equals(reportTypeId))   {
			setReportType("QTabular Reports");
			return;
        }
		else if("3".equals(reportTypeId))   {
			APIMatrixReportData mData = APIMatrixReportData.getInstance();
			mData.updateReportForm(reportId,this);
			setReportType("Matrix Reports");
			mData.setDateFilterData(reportId,this);
			return;
		}
		else if("4".equals(reportTypeId))   {
			APIMatrixReportData mData = APIMatrixReportData.getInstance();
			mData.updateAdvancedReportForm(reportId,this);
			setReportType("Matrix Reports");
			mData.setDateFilterData(reportId,this);
			return;
		}
        else if("8".equals(reportTypeId))   {
            setReportType("Request Metrics Report");
            setMetricsReportGrouping(reportId);
		}
		setDisplayColumnList(tReportData.getDisplayColumns(reportId, false));
        // Metrics reports group through setMetricsReportGrouping instead. For other types the
        // tabular group column is stored only when the report has one, so a null leaves the stored
        // value as it was.
        if(!"8".equals(reportTypeId)){
    		Long groupColumn =(Long)tReportData.getGroupColumn(reportId,false);
            Long groupColumnId = groupColumn == null ? null : Long.valueOf(Long.parseLong(groupColumn.toString()));
            if(groupColumnId != null)
                setTabularGroupColumn(groupColumnId);
        }

		// The sort order is stored for every type that gets this far; getTabularOrder later pads
		// it to three entries.
		setTabularOrder(tReportData.getReportSortingInformation(reportId, false));
		if("1".equals(reportTypeId))
		{
			tReportData.setReportColsToTotal(reportId, this);
			tReportData.setReportSummaryDetails(reportId, this);
			if(rUtil.isSingleSeriesChart(chartId))
			{
				tReportData.setPieChartProperties(reportId, chartId, this);
			}
			else if(rUtil.isBarChartFamily(chartId))
			{
				tReportData.setBarChartProperties(reportId, chartId ,this);
			}
			else if(rUtil.isMultiSeriesChart(chartId))   {
				tReportData.setLineChartProperties(reportId, chartId, this);
			}
			else if(rUtil.isTimeSeriesChart(chartId))   {
				tReportData.setTimeChartProperties(reportId, chartId, this);
			}
			else if(rUtil.isAreaChart(chartId))   {
				tReportData.setAreaChartProperties(reportId, chartId,this);
			}
		}
	    tReportData.setDateFilterData(reportId,this);
	}
    
    /**
     * Returns the survey id configured for reports. MigratedSurveyID in the Survey category wins,
     * and SurveyIDForReports is the fallback when that value is null or blank. Any lookup failure
     * is printed, and whatever was found so far, possibly null, is returned.
     */
    private String getSurveyIdFromGlobalConfig() {
    	String surveyIdInGlobalConfig = null;
    	try {
    		surveyIdInGlobalConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("MigratedSurveyID", "Survey");
			if(surveyIdInGlobalConfig == null || surveyIdInGlobalConfig.trim().isEmpty()) {
				surveyIdInGlobalConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("SurveyIDForReports", "Survey");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
    	return surveyIdInGlobalConfig;
    }

	/**
	 * Loads a query report for editing. The saved SQL goes under "_qreport_query", where addNew
	 * reads it when saving type 2 and generateSQLReport reads it when no query is passed.
	 * IS_PUBLIC is compared through its text, so only a value that prints as true makes the report
	 * public.
	 */
	public void editQReport(Long reportId, Locale loc) throws Exception {
	    HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
	    ReportUtil.getInstance().setUserReportProperties((this.userId+"_qreport_query"), ReportUtil.getInstance().getReportQuery(reportId));
	    setModuleID((Long)hash.get("MODULE_ID"));
		String rn = (String)hash.get("REPORT_NAME");
		String rt = (String)hash.get("REPORT_TITLE");
		SDResourceBundle bnd = new SDResourceBundle(loc);
		try
		{
			rt = bnd.getString(rt);
		}
		catch(Exception e)
		{}
		try
		{
			rn = bnd.getString(rn);
		}
		catch(Exception e)
		{}
		setReportType(ReportType.QUERY_REPORT.getName());
		setReportTitle(rt);
		setReportName(rn);
		setReportDesc((String)hash.get("REPORT_DESC"));
		setFolderId((Long)hash.get("FOLDER_ID"));
		if("true".equals(hash.get("IS_PUBLIC").toString()))
		{
			setReportVisibility("public");
		}
		else
		{
			setReportVisibility("private");
        }
	}

	/**
	 * Loads a summary report into the edit form. The user's stored settings are cleared first so
	 * nothing from a previously edited report carries over. Then name, title, description, folder,
	 * visibility, criteria, sub-report ids in display order and the date filter are stored. Unlike
	 * fetchAllSummaryData, the sub-report ids are not copied into the display column list, and the
	 * ids are cast straight to Long.
	 */
	public void editSummaryReport(Long reportId, Locale loc) throws Exception {
    	ReportUtil.getInstance().clearUserProperties(userId);
    	APIReportData reportData= APIReportData.getInstance();
        HashMap hash = reportData.getReportInformation(reportId);
        hash.get("REPORTTYPE_ID").toString();
        setModuleID((Long)hash.get("MODULE_ID"));
		String rn = (String)hash.get("REPORT_NAME");
		String rt = (String)hash.get("REPORT_TITLE");
		SDResourceBundle bnd = new SDResourceBundle(loc);
		try
		{
			rt = bnd.getString(rt);
		}
		catch(Exception e)
		{}
		try
		{
			rn = bnd.getString(rn);
		}
		catch(Exception e)
		{}

		setReportName(rn);
		setReportTitle(rt);
		setReportDesc((String)hash.get("REPORT_DESC"));
		setFolderId((Long)hash.get("FOLDER_ID"));
		if("true".equals(hash.get("IS_PUBLIC").toString()))
		{
			setReportVisibility("public");
		}
		else
		{
			setReportVisibility("private");
        }

		setCriteriaDetails(ReportData.getInstance().getCriteriaFrom(reportId, loc));
		setReportType("Summary Reports");
        ArrayList dc = getSubReportIDs(reportId);
		int len = dc.size();
        if(len>0)
        {
			Long[] tmp = new Long[len];
			for(int i=0; i<len; i++)
			{
				tmp[i] = (Long)dc.get(i);
			}
            setSubReportIds(tmp);
		}
        reportData.setDateFilterData(reportId, this);
	}

    /**
     * Loads a saved report into the edit form after clearing the user's stored settings. Matrix
     * types (3, 4) return once their form and date filter are loaded. Every other type gets
     * display columns, group column (metrics reports excepted), sort order, totals, summary flags
     * and chart settings. Unlike fetchAllData, the totals, summary flags and chart settings here
     * are not limited to tabular reports.
     */
    public void editReport(Long reportId, Locale loc) throws Exception {
    	ReportUtil rUtil = ReportUtil.getInstance();
    	rUtil.clearUserProperties(userId);
    	APITabularReportData tReportData = APITabularReportData.getInstance();
        HashMap hash = tReportData.getReportInformation(reportId);
       // Here the type id and chart id are cast directly, so the row values must already be a
       // String and a Long.
       String reportTypeId = (String)hash.get("REPORTTYPE_ID");
        long chartId = 0;
        if(hash.get("CHART_ID") != null)
     	{
     		chartId = (Long)hash.get("CHART_ID");
     	} 
        
		setModuleID((Long)hash.get("MODULE_ID"));
		String rn = (String)hash.get("REPORT_NAME");
		String rt = (String)hash.get("REPORT_TITLE");
		SDResourceBundle bnd = new SDResourceBundle(loc);
		try
		{
			rt = bnd.getString(rt);
		}
		catch(Exception e)
		{}
		try
		{
			rn = bnd.getString(rn);
		}
		catch(Exception e)
		{}

		setReportName(rn);
		setReportTitle(rt);
		setReportDesc((String)hash.get("REPORT_DESC"));
		setFolderId((Long)hash.get("FOLDER_ID"));
		if("true".equals(hash.get("IS_PUBLIC").toString()))
		{
			setReportVisibility("public");
		}
		else
		{
			setReportVisibility("private");
		}

		setCriteriaDetails(ReportData.getInstance().getCriteriaFrom(reportId, loc));
		if("1".equals(reportTypeId))
		{
			setReportType("Tabular Reports");
        }
		else if("3".equals(reportTypeId))
        {
			APIMatrixReportData mData = APIMatrixReportData.getInstance();
			setReportType("Matrix Reports");
			mData.updateReportForm(reportId,this);
			tReportData.setDateFilterData(reportId, this);
			return;
		}
		else if("4".equals(reportTypeId))   {
			APIMatrixReportData mData = APIMatrixReportData.getInstance();
			setReportType("Matrix Reports");
			mData.updateAdvancedReportForm(reportId,this);
			mData.setDateFilterData(reportId,this);
			return;
        }
        else if("8".equals(reportTypeId))   {
            setReportType("Request Metrics Report");
            setMetricsReportGrouping(reportId);
		}
		setDisplayColumnList(tReportData.getDisplayColumns(reportId, false));
		if(!"8".equals(reportTypeId))    {
	        Long groupColumn = (Long)tReportData.getGroupColumn(reportId,false);
			Long groupColumnId = groupColumn == null ? null : Long.valueOf(Long.parseLong(groupColumn.toString()));
			if(groupColumnId != null)
				setTabularGroupColumn(groupColumnId);
		}
		setTabularOrder(tReportData.getReportSortingInformation(reportId, false));

		tReportData.setReportColsToTotal(reportId, this);
		tReportData.setReportSummaryDetails(reportId, this);
		if(rUtil.isSingleSeriesChart(chartId))
		{
			tReportData.setPieChartProperties(reportId, chartId, this);
		}
		else if(rUtil.isBarChartFamily(chartId))
		{
			tReportData.setBarChartProperties(reportId, chartId ,this);
		}
		else if(rUtil.isMultiSeriesChart(chartId))   {
			tReportData.setLineChartProperties(reportId, chartId, this);
		}
		else if(rUtil.isTimeSeriesChart(chartId))   {
			tReportData.setTimeChartProperties(reportId, chartId, this);
		}
		else if(rUtil.isAreaChart(chartId))   {
			tReportData.setAreaChartProperties(reportId, chartId,this);
		}
	    tReportData.setDateFilterData(reportId,this);
	}

	/**
	 * Copies the report's first CustomReport_DateFilter row into the store. A predefined filter
	 * keeps its TIME_CHOICE as the date filter type, a numeric text that callers later parse with
	 * Integer.parseInt. Any other filter type is stored as customized, with FROM_DATE and TO_DATE
	 * as text. With no row nothing is written, so a date filter stored earlier stays.
	 */
	private void setDateFilterData(Long reportId, SummaryReportHandlerForm crfh) throws Exception {

		SelectQueryImpl sql = APIReportData.getInstance().getBaseTableAsJoinInSQ("CustomReport_DateFilter", "REPORTID");

		Column column1 = new Column("CustomReport_DateFilter", "REPORTID");
		Criteria cri = new Criteria(column1, reportId, 0);
        sql.setCriteria(cri);
		sql.addSelectColumn(new Column("CustomReport_DateFilter", "*"));

		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		if(dObject.containsTable("CustomReport_DateFilter"))
		{
			Iterator it = dObject.getRows("CustomReport_DateFilter");
			if(it.hasNext())
			{
				Row userRow = (Row)it.next();
				setDateFilterColumn((Long)userRow.get("COLUMN_ID"));
				if("predefined".equals(userRow.get("DATEFILTERTYPE").toString())) {
					setDateFilterType(userRow.get("TIME_CHOICE").toString());
					setPreDateFilterType(userRow.get("DATEFILTERTYPE").toString());
				}
				else {
					setPreDateFilterType("customized");
					setPreFromDate(userRow.get("FROM_DATE").toString());
					setPreToDate(userRow.get("TO_DATE").toString());
				}
			}
		}
   }

	/**
	 * Protected so a subclass can change where sub-report rows come from. getSubReportIDs calls it
	 * and treats a result without the SubReportDisplayItems table as an empty list.
	 */
	protected DataObject fetchSubReportsFromSQL(SelectQueryImpl sql) throws Exception {

		return ResourcesUtil.getInstance().get(sql);
	}

	/**
	 * Returns the SUBREPORT_ID values of a summary report in ascending DISPLAY_ORDER, or an empty
	 * list when it has none. addNew writes those orders as slot numbers 1, 2, 3 and so on, so
	 * reading them back restores the saved order.
	 */
	private ArrayList getSubReportIDs(Long reportId) throws Exception {

		ArrayList v = new ArrayList();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SubReportDisplayItems"));
		Column column1 = new Column("SubReportDisplayItems", "REPORTID");
		Criteria cri = new Criteria(column1, reportId, 0);
       	sql.setCriteria(cri);
		sql.addSelectColumn(new Column("SubReportDisplayItems", "*"));
        sql.addSortColumn(new SortColumn("SubReportDisplayItems", "DISPLAY_ORDER", true));
		DataObject dObject = fetchSubReportsFromSQL(sql);
        if(dObject.containsTable("SubReportDisplayItems")) {
			Iterator it = dObject.getRows("SubReportDisplayItems");
			while(it.hasNext())
			{
				Row userRow = (Row)it.next();
				v.add((Long)userRow.get("SUBREPORT_ID"));
			}
		}
        return v;
	}

	/**
	 * Finds the parameter column, header column and icon file of the summary main report for the
	 * current module. The module's PARENT_ID is read first, and the SummaryMainReportDetails query
	 * then matches either the module or its parent; only the first row returned is used. The map
	 * is empty when nothing matches, so callers then get null for all three keys.
	 */
	private HashMap getParamHeaderColumnID() throws Exception {

		HashMap hash = new LinkedHashMap(2);
		SelectQueryImpl sql = new SelectQueryImpl(new Table("Report_Modules"));
		sql.addSelectColumn(new Column("Report_Modules", "*"));
		Column column = new Column("Report_Modules", "MODULE_ID");
		Criteria cri = new Criteria(column, getModuleID(), 0);
		sql.setCriteria(cri);

		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		String parent_id = null;
		if(dObject.containsTable("Report_Modules"))
		{
			Iterator it = dObject.getRows("Report_Modules");
			if(it.hasNext())
			{
				Row userRow = (Row)it.next();
				Long tmp_id = (Long)userRow.get("PARENT_ID");
				if(tmp_id != null)
				{
					parent_id = tmp_id.toString();
				}
			}
		}
		sql = new SelectQueryImpl(new Table("SummaryMainReportDetails"));
		sql.addSelectColumn(new Column("SummaryMainReportDetails", "*"));
        Column column1 = new Column("SummaryMainReportDetails", "MODULE_ID");
		cri = new Criteria(column1, getModuleID(), 0);
		if(parent_id != null)
		{
			cri = cri.or(new Criteria(column1, parent_id, 0));
		}
		sql.setCriteria(cri);

        dObject = ResourcesUtil.getInstance().get(sql);
		if(dObject.containsTable("SummaryMainReportDetails"))
		{
			Iterator it = dObject.getRows("SummaryMainReportDetails");
			if(it.hasNext())
			{
				Row userRow = (Row)it.next();
				hash.put("PARAM_COLUMN", userRow.get("PARAM_COLUMN").toString());
				hash.put("HEADER_COLUMN", userRow.get("HEADER_COLUMN").toString());
				hash.put("ICON_FILE", userRow.get("ICON_FILE").toString());
			}
		}
		return hash;
	}

	/**
	 * Adds one CustomReport_ColsToTotal row that sets one summary flag for one column. A column
	 * chosen for both sum and average gets two rows, each with a single flag set.
	 */
	private void addSummaryColumnDetails(String columnName,Object columnsId,DataObject dObj,Object reportId)throws Exception{

		Row row = new Row("CustomReport_ColsToTotal");
		row.set("REPORTID",reportId);
		row.set("COLUMN_ID",columnsId);
		row.set(columnName,new Boolean(true));
		dObj.addRow(row);
	}
	
    public DataObject saveReport(HttpServletRequest req) throws Exception {
		return addNew(req);
	}

	/**
	 * Turns the user's stored settings into rows of one DataObject and saves them in a single
	 * transaction through ReportDataUtil. The report type picks which detail tables get rows, and
	 * the stored "_reportId" decides between a new report and an edit. After saving, widget
	 * details are reattached, edits send a mail notification, a system log entry is written and
	 * renameJasper is called for the saved rows. Returns the saved DataObject.
	 */
	private DataObject addNew(HttpServletRequest req) throws Exception {
		String reportType = getReportType();
		ReportUtil reportUtil = ReportUtil.getInstance();
		Locale loc = ResourcesUtil.getInstance().getLocale(req);
		HashMap hashFolderNames = ReportDataUtil.getInstance().getFolderNames((String[]) null);
		String folderName = (String) hashFolderNames.get(getFolderId().toString());
		SDResourceBundle bnd = new SDResourceBundle(loc);
		// Absent means false. The flag only changes the boolean passed to renameJasper at the end.
		Boolean isEditedDuplicateReport = (Boolean) reportUtil.getUserReportProperties(userId+"_editedReport");
		if (isEditedDuplicateReport == null) {
			isEditedDuplicateReport = false;
		}
		
		// update CustomReport_Details construct the respective value into dataobject
		int reportTypeId = -1;
		// Maps the stored type name to its numeric id. For types that need a column setting, a
		// missing value raises ReportException code 70001 with the
		// sdp.reports.reportAlreadyRunning message before any row is built.
		if ("Tabular Reports".equals(reportType)) {
			reportTypeId = 1;
			if (getDisplayColumnList() == null) {
				throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
			}
		} else if ("Summary Reports".equals(reportType)) {
			reportTypeId = 5;
			if (getSubReportIds() == null) {
				throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
			}
		} else if ("QTabular Reports".equals(reportType)) {
			reportTypeId = 2;
		}  else if ("Request Metrics Report".equals(reportType)) {
			reportTypeId = 8;
		} else if ("Audit Reports".equals(reportType)) {
			reportTypeId = 6;
		} else if ("CIHistory Reports".equals(reportType)) {
			reportTypeId = 7;
		} 
		else if ("simple".equals(getMatrixReportType())) {	
			reportTypeId = 3;
			if (getSimpleLeftColumn() == null) {
				throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
			}
		} else {
			reportTypeId = 4;
			if (getMatrixGroupColumn1() == null) {
				throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
			}
		}
		
		// Null for a new report. An id here means an existing report is being edited, which also
		// turns on the schedule, widget and previous-configuration lookups below.
		Long reportId = (Long) reportUtil.getUserReportProperties(userId+"_reportId");
		
		Long reportOwnerId = userId;
		
		DataObject widgetDetailsDO = null;
		
		// Any visibility other than "public" counts as private when widget details are reattached
		// after the save.
		boolean isPrivateReport = "public".equals(getReportVisibility()) ? false : true;
		
		DataObject reportScheduleMappingDO = null;
		HashMap prevConfig = null;
		boolean isEditedReport = false;
		if (reportId != null) {
			isEditedReport = true;
			reportScheduleMappingDO = reportUtil.getReportScheduleMappingDO(reportId);
			
			// fetch widget details if report is edited
			widgetDetailsDO = ReportDataUtil.getInstance().getWidgetDetailsDO(reportId);
			
			if (("-1").equals(reportUtil.canDeleteOrScheduleReport(reportId, userId, Boolean.TRUE))) {
				reportOwnerId = new Long(-1);
			}
			prevConfig = APIReportData.getInstance().getReportInformation(reportId);
		}
		DataObject DO = ResourcesUtil.getInstance().constructDataObject();
		// The title saved is always the report name; the stored title is overwritten with it here.
		setReportTitle(getReportName());
		Row row1 = new Row("CustomReport_Details");
		// REPORTID is only set when editing. Every child row below copies whatever row1 holds, so
		// for a new report they all carry the same null id into saveReportUsingTransaction.
		if (reportId != null) {
			row1.set("REPORTID", (Object) reportId);
		}
		row1.set("REPORT_NAME", (Object) getReportName());
		row1.set("REPORT_DESC", (Object) getReportDesc());
		row1.set("MODULE_ID", (Object) getModuleID());
		row1.set("FOLDER_ID", (Object) getFolderId());
		row1.set("REPORT_TITLE", (Object) getReportTitle(true));
		row1.set("REPORTTYPE_ID", (Object) Integer.valueOf(reportTypeId));
		if ("public".equals(getReportVisibility())) {
			row1.set("IS_PUBLIC", (Object) new Boolean(true));
		} else {
			row1.set("IS_PUBLIC", (Object) new Boolean(false));
		}
		// An edited report keeps the OWNERID it already has. reportOwnerId is used only when no
		// previous configuration was loaded.
		if(prevConfig == null){
			row1.set("OWNERID", (Object) reportOwnerId);
		} else {
			row1.set("OWNERID", (Object)prevConfig.get("OWNERID"));
		}

		// Existing schedule mappings are re-pointed at this report id and saved in the same
		// transaction.
		if (reportScheduleMappingDO != null && !reportScheduleMappingDO.isEmpty()) {
			reportScheduleMappingDO.set("ReportScheduleMapping", "REPORTID", row1.get("REPORTID"));
			DO.append(reportScheduleMappingDO);
		}
		
		// Filter details, skipped for audit reports
		ArrayList criteriaDetails = getCriteriaDetails();
		Long dateFilterColumn = getDateFilterColumn();
		// Audit reports (6) store no filter rows here; their date filter goes to
		// QueryReport_DateFilter below.
		if (reportTypeId != 6) {
			if (criteriaDetails != null && criteriaDetails.size() > 0) {
				CriteriaDetails cd = null;
				Row row5 = null;
				for (int i = 0; i < criteriaDetails.size(); i++) {
					cd = (CriteriaDetails) criteriaDetails.get(i);
					// Skips empty slots, the placeholder column -1 and the date filter column,
					// which is stored separately in a date filter table.
					if (cd != null
							&& cd.columnID != (-1)
							&& !cd.columnID.equals(dateFilterColumn)) {
						row5 = new Row("CustomReportFilterColumns");
						row5.set("REPORTID", row1.get("REPORTID"));
						row5.set("COLUMN_ID", (Object) cd.columnID);
						row5.set("CRITERIA_ID", (Object) cd.criteriaID);
						row5.set("MATCH_TYPE", (Object) cd.matchType);
						Locale locale = ResourcesUtil.getInstance().getLocale(req);
						String colType = ReportConfig.getInstance().getColumnType(cd.columnID, getModuleID(), locale);
						
						// Date values are stored as long text and time values as milliseconds.
						// When the conversion throws, the value typed by the user is kept.
						if ("java.util.Date".equals(colType)) {
							try {
								cd.value = reportUtil.getDateLongValue(cd.value);
							} catch (Exception e) {
								cd.value = cd.value;
							}
						} else if("java.sql.Time".equals(colType)){
							try {
								cd.value = reportUtil.convertToMS(cd.value).toString();
							} catch (Exception e) {
								cd.value = cd.value;
							}
						}
						row5.set("VALUE", cd.value);
						DO.addRow(row5);
					}
				}
			}

			// CI history reports (7) keep their date filter in CIQueryReport_DateFilter below
			// instead.
			if (reportTypeId != 7 && dateFilterColumn != null) {
				String preDateFilterType = getPreDateFilterType();
				Row row5a = new Row("CustomReport_DateFilter");
				row5a.set("REPORTID", row1.get("REPORTID"));
				row5a.set("COLUMN_ID", (Object) dateFilterColumn);
				row5a.set("DATEFILTERTYPE", (Object) preDateFilterType);
				// A predefined range stores its choice id, parsed to Long from the stored text. A
				// custom range stores FROM_DATE converted as given and TO_DATE converted with the
				// DayEnd option.
				if ("predefined".equals(preDateFilterType)) {
					row5a.set("TIME_CHOICE", (Object) new Long(getDateFilterType()));
				} else {
					row5a.set("FROM_DATE", (Object) reportUtil.getDateLongValue(getPreFromDate()));
					row5a.set("TO_DATE", (Object) reportUtil.getDateLongValue(getPreToDate(), "DayEnd"));
				}
				DO.addRow(row5a);
			}
		}

		// Saving data according to report type
		if (reportTypeId == 2) {
			// Query reports store the SQL text held under "_qreport_query" in all three query
			// columns.
			DO.addRow((Row) row1);
			reportUtil.getActiveDBServer();
			Row row2 = null;
			row2 = new Row("CustomReportQuery");
			row2.set("REPORTID", row1.get("REPORTID"));
			row2.set("REPORT_QUERY_MSSQL",reportUtil.getUserReportProperties(userId+"_qreport_query"));
			row2.set("REPORT_QUERY_POSTGRESQL",reportUtil.getUserReportProperties(userId+"_qreport_query"));
			row2.set("REPORT_QUERY",reportUtil.getUserReportProperties(userId+"_qreport_query"));
			DO.addRow(row2);
		} else if (reportTypeId == 3) {
			DO.addRow((Row) row1);
			Row row2 = new Row("MatrixReportDetails");
			row2.set("REPORTID", row1.get("REPORTID"));
			row2.set("GROUP_LEFT_COLUMN", getSimpleLeftColumn());
			row2.set("GROUP_TOP_COLUMN", getSimpleTopColumn());
			row2.set("SUMMARY_COLUMN", getSimpleMatrixCountColumn());
			row2.set("SUMMARY_TYPE", getSimpleMatrixSummaryType());
			DO.addRow(row2);
		} else if (reportTypeId == 4) {
			DO.addRow((Row) row1);
			Row row2 = new Row("AdvMatrixReportDetails");
			row2.set("REPORTID", row1.get("REPORTID"));
			row2.set("ROW_GROUP1", getMatrixGroup1());

			// Row groups 2 to 5 are optional; null and negative ids such as -1 are left out of the
			// row.
			if (getMatrixGroup2() != null && getMatrixGroup2() >= 0) {
				row2.set("ROW_GROUP2", getMatrixGroup2());
			}
			if (getMatrixGroup3() != null && getMatrixGroup3() >= 0) {
				row2.set("ROW_GROUP3", getMatrixGroup3());
			}
			if (getMatrixGroup4() != null && getMatrixGroup4() >= 0) {
				row2.set("ROW_GROUP4", getMatrixGroup4());
			}
			if (getMatrixGroup5() != null && getMatrixGroup5() >= 0) {
				row2.set("ROW_GROUP5", getMatrixGroup5());
			}

			// A group-by setting such as Year,Month is stored only for column groups that
			// ReportConfig lists as date columns of the module.
			HashMap advancedMatrixDateColumns = ReportConfig.getInstance().getDateColumns(getModuleID(), loc);

			row2.set("COLUMN_GROUP", getMatrixGroupColumn1());

			if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn1())) {
				row2.set("COLUMN_GROUP_BY", getMatrixColumnGroupBy1());
			}

			if (getMatrixGroupColumn2() != null && getMatrixGroupColumn2() >= 0) {
				row2.set("COLUMN_GROUP2", getMatrixGroupColumn2());

				if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn2())) {
					row2.set("COLUMN_GROUP_BY2", getMatrixColumnGroupBy2());
				}

			}

			if (getMatrixGroupColumn3() != null && getMatrixGroupColumn3() >= 0) {
				row2.set("COLUMN_GROUP3", getMatrixGroupColumn3());

				if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn3())) {
					row2.set("COLUMN_GROUP_BY3", getMatrixColumnGroupBy3());
				}

			}

			if (getMatrixGroupColumn4() != null && getMatrixGroupColumn4() >= 0) {
				row2.set("COLUMN_GROUP4", getMatrixGroupColumn4());

				if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn4())) {
					row2.set("COLUMN_GROUP_BY4", getMatrixColumnGroupBy4());
				}

			}

			if (getMatrixGroupColumn5() != null && getMatrixGroupColumn5() >= 0) {
				row2.set("COLUMN_GROUP5", getMatrixGroupColumn5());

				if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn5())) {
					row2.set("COLUMN_GROUP_BY5", getMatrixColumnGroupBy5());
				}

			}
			row2.set("SUMMARY_COLUMN", getMatrixCountColumn());
			row2.set("SUMMARY_TYPE", getMatrixSummaryType());
			DO.addRow(row2);
		} else if (reportTypeId == 5) {
			DO.addRow((Row) row1);
			Long[] display_cols = getSubReportIds();
			Row row2 = null;
			// Sub-reports keep their slot position. Orders are i + 1 and -1 slots are skipped
			// without renumbering, so ids [7, -1, 9] are saved with orders 1 and 3.
			int len = (display_cols == null) ? 0 : display_cols.length;
			for (int i = 0; i < len; i++) {
				if (display_cols[i] != -1) {
					row2 = new Row("SubReportDisplayItems");
					row2.set("REPORTID", row1.get("REPORTID"));
					row2.set("SUBREPORT_ID", (Object) display_cols[i]);
					row2.set("DISPLAY_ORDER", (Object) new Long(i + 1));

					DO.addRow(row2);
				}
			}
		} else if (reportTypeId == 6) {
			DO.addRow((Row) row1);
			if (dateFilterColumn != null) {
				Row row5a = new Row("QueryReport_DateFilter");
				row5a.set("REPORTID", row1.get("REPORTID"));
				row5a.set("COLUMN_ID", (Object) dateFilterColumn);
				row5a.set("DATEFILTERTYPE", (Object) getPreDateFilterType());
				if ("predefined".equals(getPreDateFilterType())) {
					row5a.set("TIME_CHOICE", (Object) new Long(getDateFilterType()));
				} else {
					row5a.set("FROM_DATE", (Object) reportUtil.getDateLongValue(getPreFromDate()));
					row5a.set("TO_DATE", (Object) reportUtil.getDateLongValue(getPreToDate(), "DayEnd"));
				}
				DO.addRow(row5a);
			}

			AuditReportUtil arUtil = new AuditReportUtil(userId);
			Long historyReportId = arUtil.getHistoryReportId();
			if (historyReportId != null) {
				Row rowa = new Row("QueryReportMapping");
				rowa.set("REPORTID", row1.get("REPORTID"));
				rowa.set("QUERYID", (Object) historyReportId);
				DO.addRow(rowa);
			}
		} else if (reportTypeId == 7) {
			DO.addRow((Row) row1);
			if (dateFilterColumn != null) {
				String preDateFilterType = getPreDateFilterType();
				Row row5a = new Row("CIQueryReport_DateFilter");
				row5a.set("REPORTID", row1.get("REPORTID"));
				row5a.set("COLUMN_ID", (Object) dateFilterColumn);
				row5a.set("DATEFILTERTYPE", (Object) preDateFilterType);
				if ("predefined".equals(preDateFilterType)) {
					row5a.set("TIME_CHOICE", (Object) new Long(getDateFilterType()));
				} else {
					row5a.set("FROM_DATE", (Object) reportUtil.getDateLongValue(getPreFromDate()));
					row5a.set("TO_DATE", (Object) reportUtil.getDateLongValue(getPreToDate(), "DayEnd"));
				}
				DO.addRow(row5a);
			}

			CIHistoryReportUtil ciArUtil = new CIHistoryReportUtil(userId);
			Long historyReportId = ciArUtil.getHistoryReportId();
			if (historyReportId != null) {
				Row rowa = new Row("QueryReportMapping");
				rowa.set("REPORTID", row1.get("REPORTID"));
				rowa.set("QUERYID", (Object) historyReportId);
				DO.addRow(rowa);
			}
		} else {
			// Tabular and request metrics reports, and any other type id not matched above.
			long chartId = 0;
			HashMap chartProperties = getChartProperties();
			// The chart type id in the chart properties doubles as the report's CHART_ID. Without
			// it chartId stays 0 and no chart rows are written further down.
			if (chartProperties != null && chartProperties.get("chartType") != null) {
				chartId = Long.parseLong(chartProperties.get("chartType").toString());
				row1.set("CHART_ID", (Object) new Long(chartId));
			}
			DO.addRow((Row) row1);
			HashMap summary = null;
			Long[] display_cols = reportUtil
					.convertToLongArray(getDisplayColumnList());
			if (display_cols != null) {
				int len = (display_cols == null) ? 0 : display_cols.length;
				Row row2 = null;
				for (int i = 0; i < len; i++) {
					// Column -1 marks an empty slot; COLUMN_ORDER keeps the slot position, as for
					// sub-reports.
					if (display_cols[i] != -1) {
						row2 = new Row("CustomReport_DisplayCols");
						row2.set("REPORTID", row1.get("REPORTID"));
						row2.set("COLUMN_ID", (Object) display_cols[i]);
						row2.set("COLUMN_ORDER", (Object) new Long(i + 1));
						DO.addRow(row2);
					}
				}
			}

			// Summary operations apply only when display columns are present
			if (display_cols != null && display_cols.length > 0) {
				// Each summary array holds column ids, and a column gets one row per array it
				// appears in.
				Object[] count = getCountColumns();
				Object[] sum = getSumColumns();
				Object[] avg = getAvgColumns();
				Object[] min = getMinColumns();
				Object[] max = getMaxColumns();
				int length = (count == null) ? 0 : count.length;
				for (int i = 0; i < length; i++) {
					addSummaryColumnDetails("IS_COUNT", count[i], DO, row1.get("REPORTID"));
				}

				length = (sum == null) ? 0 : sum.length;
				for (int i = 0; i < length; i++) {
					addSummaryColumnDetails("IS_SUM", sum[i], DO, row1.get("REPORTID"));
				}

				length = (avg == null) ? 0 : avg.length;
				for (int i = 0; i < length; i++) {
					addSummaryColumnDetails("IS_AVG", avg[i], DO, row1.get("REPORTID"));
				}

				length = (min == null) ? 0 : min.length;
				for (int i = 0; i < length; i++) {
					addSummaryColumnDetails("IS_SMALL", min[i], DO, row1.get("REPORTID"));
				}

				length = (max == null) ? 0 : max.length;
				for (int i = 0; i < length; i++) {
					addSummaryColumnDetails("IS_LARGE", max[i], DO, row1.get("REPORTID"));
				}
			}

			Long tabular_group_column = getTabularGroupColumn();

			// -1 is the no-group marker used by the forms.
			if (tabular_group_column != null && tabular_group_column != -1) {
				Row row4 = new Row("CustomReport_Grouping");
				row4.set("REPORTID", row1.get("REPORTID"));
				row4.set("COLUMN_ID", (Object) tabular_group_column);
				DO.addRow(row4);
			}

			ArrayList metricGroupColumns = getMetricsGroupColumns();
			// getMetricsGroupColumns always pads to five entries, so this loop runs for tabular
			// reports too and writes rows only for real ids. GROUP_ORDER is the slot number, so
			// [12, -1, 15, -1, -1] gives orders 1 and 3.
			if (metricGroupColumns.size() > 0) {
				for (int i = 0; i < metricGroupColumns.size(); i++) {
					Long groupCol = (Long) metricGroupColumns.get(i);
					if (groupCol != null && !groupCol.equals(new Long(-1))) {
						Row groupRow = new Row("CustomReport_Grouping");
						groupRow.set("REPORTID", row1.get("REPORTID"));
						groupRow.set("COLUMN_ID", (Object) groupCol);
						groupRow.set("GROUP_ORDER", (Object) new Long(i + 1));
						DO.addRow(groupRow);
					}
				}
			}

			ArrayList sortCols = getTabularOrder();
			// getTabularOrder pads to three entries with column -1. Those padding entries are
			// skipped, and SORT_ORDER is the slot number.
			int size = sortCols == null ? 0 : sortCols.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					OrderDetails orderDetails = (OrderDetails) sortCols.get(i);
					if (!("-1").equals(orderDetails.getColumnId().toString())) {
						Row row9 = new Row("CustomReport_Sorting");
						row9.set("REPORTID", row1.get("REPORTID"));
						row9.set("COLUMN_ID", (Object) orderDetails.getColumnId());
						row9.set("SORT_TYPE", (Object) orderDetails.isAscending());
						row9.set("SORT_ORDER", (Object) new Long(i + 1));
						DO.addRow(row9);
					}
				}
			}

			boolean group_summary = getGroupSummary();
			boolean report_summary = getReportSummary();

			// A summary row is written only when at least one of the four flags is set. Page
			// summary and summary-only come from this object's fields rather than from the store.
			if (group_summary || pageSummary || report_summary || summaryOnly) {
				Row row6 = new Row("CustomReport_Summary");
				row6.set("REPORTID", row1.get("REPORTID"));
				if (group_summary) {
					row6.set("GROUP_SUMMARY", (Object) new Boolean(true));
				} else {
					row6.set("GROUP_SUMMARY", (Object) new Boolean(false));
				}

				if (pageSummary) {
					row6.set("PAGE_SUMMARY", (Object) new Boolean(true));
				} else {
					row6.set("PAGE_SUMMARY", (Object) new Boolean(false));
				}

				if (report_summary) {
					row6.set("REPORT_SUMMARY", (Object) new Boolean(true));
				} else {
					row6.set("REPORT_SUMMARY", (Object) new Boolean(false));
				}

				if (summaryOnly) {
					row6.set("SUMMARY_ONLY", (Object) new Boolean(true));
				} else {
					row6.set("SUMMARY_ONLY", (Object) new Boolean(false));
				}

				DO.addRow(row6);
			}

			// Chart property row
			if (chartId > 0) {
				Row row7 = null;

				// The chart-family tests run in the same order as in fetchAllData and getQuery, so
				// the properties row matches the chart query getQuery builds.
				if (reportUtil.isSingleSeriesChart(chartId)) {
					row7 = new Row("PieChartProperties");
					row7.set("REPORTID", row1.get("REPORTID"));
					row7.set("FIRST_GROUP_COLUMNID", chartProperties.get("group_column"));
					row7.set("SECOND_GROUP_COLUMNID", chartProperties.get("data_column"));
					row7.set("FORMAT_ID", chartProperties.get("display_format"));
					row7.set("SUMMARY_TYPE", chartProperties.get("summary_by"));
				} else if (reportUtil.isBarChartFamily(chartId)) {
					row7 = new Row("BarChartProperties");
					Object barxChart2 = chartProperties.get("barXGroup2");
					// A second bar group of -1 means none and is stored as null.
					barxChart2 = Long.valueOf(-1).equals(barxChart2) ? null : barxChart2;
					row7.set("REPORTID", row1.get("REPORTID"));
					row7.set("BARXGROUP1", chartProperties.get("barXGroup1"));
					row7.set("BARXGROUP2", barxChart2);
					row7.set("BARYCOUNTCOULMN", chartProperties.get("barYCountColumn"));
					row7.set("BARYTARGETFROM", chartProperties.get("barYtargetFrom"));
					row7.set("BARYTARGETTO", chartProperties.get("barYtargetTo"));
					row7.set("BARCHARTBY", chartProperties.get("barChartBy"));
				} else if (reportUtil.isMultiSeriesChart(chartId)) {
					row7 = new Row("LineChartProperties");
					row7.set("REPORTID", row1.get("REPORTID"));
					row7.set("LINEXDATE", chartProperties.get("lineXDate"));
					row7.set("LINEXGROUP", chartProperties.get("lineXGroup"));
					// The line Y column is saved from lineXGroup, matching getQuery, where the
					// line chart counts its X group column; the area chart below does the same.
					row7.set("LINEYCOUNTCOULMN", chartProperties.get("lineXGroup"));
					row7.set("DATEFORMAT", chartProperties.get("lineDateFormat"));
				} else if (reportUtil.isTimeSeriesChart(chartId)) {
					row7 = new Row("TimeChartProperties");
					row7.set("REPORTID", row1.get("REPORTID"));
					row7.set("TIMEXDATE", chartProperties.get("timeXDate"));
					row7.set("TIMEXGROUP", chartProperties.get("timeXGroup"));
					row7.set("TIMEYCOUNTCOULMN", chartProperties.get("timeYCountColumn"));
					row7.set("DATEFORMAT", chartProperties.get("timeDateFormat"));
				} else if (reportUtil.isAreaChart(chartId)) {
					row7 = new Row("AreaChartProperties");
					row7.set("REPORTID", row1.get("REPORTID"));
					row7.set("AREAXDATE", chartProperties.get("areaXDate"));
					row7.set("AREAXGROUP", chartProperties.get("areaXGroup"));
					row7.set("AREAYCOUNTCOULMN", chartProperties.get("areaXGroup"));
					row7.set("DATEFORMAT", chartProperties.get("areaDateFormat"));
				}

				if (row7 != null) {
					DO.addRow(row7);
				}
				// The chart query is kept with the report for the chart view by report id.
				Row row8 = new Row("CustomReportQuery");
				row8.set("REPORTID", row1.get("REPORTID"));
				// getQuery builds the full report and chart SQL from the current settings; only
				// chart_query is kept here.
				row8.set("CHART_QUERY", getQuery(loc, false, false, false, false, true).get("chart_query"));
				DO.addRow(row8);
			}
		}

		// Every row is saved in one transaction; the returned DataObject is what renameJasper and
		// the caller receive.
		DataObject dObj = ReportDataUtil.getInstance().saveReportUsingTransaction(userId, reportId, DO, req, isEditedReport);
		if(widgetDetailsDO != null){
			// re-attach the widget details fetched earlier to the saved report
			ReportDataUtil.getInstance().addWidgetDetailsToSavedReport(widgetDetailsDO, isPrivateReport, userId);
		}

		// Only edited reports trigger the notification, which uses the configuration read before
		// the save.
		if (prevConfig != null) {
			reportUtil.sendMailNotification(prevConfig, Boolean.TRUE.booleanValue(), userId);
		}

		// For a new report the id in the log text is null, because reportId was read before
		// saving.
		ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Report Added\nReport ID:" + reportId 
				+ "\nReport Name: " + getReportName() + "\nFolder ID: " +getFolderId()+ "\nFolder Name: " + folderName, "Report Added", 2, 1);
		
		// Both branches call renameJasper with the saved rows and the user; only the duplicate
		// flag differs.
		if (isEditedDuplicateReport) {
			reportUtil.renameJasper(dObj, userId, true);
		} else {
			reportUtil.renameJasper(dObj, userId, false);
		}
		
		return dObj;
	}

    // Per-user getters and setters for report settings, stored and loaded through ReportUtil
    // under keys prefixed with the user id.

    public void setReportType( String reportType ) throws Exception {
        // Stores the display name that the generate methods compare against, such as "Tabular
        // Reports" or "Matrix Reports".
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportType", reportType);
    }

    /**
     * Defaults to "Tabular Reports" when nothing is stored, so addNew on an empty session takes
     * the tabular path.
     */
    public String getReportType() {
        String reportType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportType");
        if(reportType==null) {
            reportType = "Tabular Reports";
        }
        return reportType;
    }

    public void setModuleID(Long mid) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_moduleID", mid);
    }

    /**
     * May return null. getQuery and the summary query builders throw "No module selected !!!" in
     * that case, and the matrix generator unboxes it.
     */
    public Long getModuleID() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID");
    }

    public void setDisplayColumnList( Object[] displayCols ) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_displayColumn", displayCols);
    }

    /**
     * Returns null until display columns are stored. addNew treats null as a missing setting for
     * tabular reports, and getQuery treats it as the sign of a matrix report.
     */
    public Object[] getDisplayColumnList() {
        return (Object[]) ReportUtil.getInstance().getUserReportProperties(userId+"_displayColumn");
    }

    public void setCriteriaDetails(ArrayList criteriaDetails) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_criteriaDetails", criteriaDetails);
    }

    /**
     * Holds CriteriaDetails entries in user order. The criteria builders chain them left to right
     * using each entry's match type.
     */
    public ArrayList getCriteriaDetails() {
        return (ArrayList)ReportUtil.getInstance().getUserReportProperties(userId+"_criteriaDetails");
    }

    public void setTabularGroupColumn(Long tabularGroupColumn) throws Exception{
        ReportUtil.getInstance().setUserReportProperties(userId+"_tabular_group_column", tabularGroupColumn);
    }
    
    /**
     * Null or -1 means no group column.
     */
    public Long getTabularGroupColumn() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_tabular_group_column");
    }

    public void setSubReportIds( Long[] subreportIds ) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_subreportIds", subreportIds);
    }

    /**
     * Ordered sub-report ids of a summary report, or null when none are stored.
     */
    public Long[] getSubReportIds() {
        return (Long[])ReportUtil.getInstance().getUserReportProperties(userId+"_subreportIds");
    }

    public void setTabularOrder(ArrayList orderBy) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_orderBy", orderBy);
    }

    // Pads the stored order list up to three entries with unset (-1, ascending) orders.
    public ArrayList getTabularOrder() {
        // Example: a stored list with one order comes back with two more (-1, ascending) entries,
        // and a list of four is returned unchanged. The padding entries are appended to the list
        // object the store returned.
        ArrayList order = (ArrayList)ReportUtil.getInstance().getUserReportProperties(userId+"_orderBy");
        int size = (order == null ? 0 : order.size());
        if ( order == null || size < 3 ) {
            if( order == null ) {
                order = new ArrayList<OrderDetails>(size);
            }
            for(int i=(size+1);i<=3;i++) {
                order.add(new OrderDetails(-1L, true));
            }
        }
        
        return order;
    }

    public void setReportTitle( String reportTitle ) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportTitle", reportTitle);
    }

    public String getReportTitle() {
        return getReportTitle(false);
    }
    
    public String getReportTitle(boolean forSavingReport) {
        // Returns "Untitled" when no title is stored.
        String title = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportTitle");
        if(title == null) {
            title = "Untitled";
        }
        return title;
    }

    public void setGroupSummary(boolean groupSummary) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_group_summary", new Boolean(groupSummary));
    }

    public boolean getGroupSummary() {
        // Absent means false; the report summary getter below works the same way.
        Boolean group_summary = (Boolean)ReportUtil.getInstance().getUserReportProperties(userId+"_group_summary");
        if( group_summary != null ) {
            return group_summary.booleanValue();
        }

        return false;
    }

    public void setPageSummary(boolean pageSummary) {
        // Kept in this object only, not in the property store.
        this.pageSummary = pageSummary;
    }

    public void setReportSummary(boolean reportSummary) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_report_summary", new Boolean(reportSummary));
    }

    public boolean getReportSummary() {
        Boolean report_summary = (Boolean)ReportUtil.getInstance().getUserReportProperties(userId+"_report_summary");
        if( report_summary != null ) {
            return report_summary.booleanValue();
        }

        return false;
    }

    public void setCountColumns(Object[] cntCols) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_countCols", cntCols);
    }

    public Object[] getCountColumns() {
        return (Object[]) ReportUtil.getInstance().getUserReportProperties(userId+"_countCols");
    }

    public void setSumColumns(Object[] sumCols) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_sumCols", sumCols);
    }

    public Object[] getSumColumns() {
        return (Object[]) ReportUtil.getInstance().getUserReportProperties(userId+"_sumCols");
    }

    public void setAvgColumns(Object[] avgCols) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_avgCols", avgCols);
    }

    public Object[] getAvgColumns() {
        return (Object[]) ReportUtil.getInstance().getUserReportProperties(userId+"_avgCols");
    }

    public void setMaxColumns(Object[] maxCols) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_maxCols", maxCols);
    }

    public Object[] getMaxColumns() {
        return (Object[]) ReportUtil.getInstance().getUserReportProperties(userId+"_maxCols");
    }

    public void setMinColumns(Object[] minCols) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_minCols", minCols);
    }

    public Object[] getMinColumns() {
        return (Object[]) ReportUtil.getInstance().getUserReportProperties(userId+"_minCols");
    }

    /**
     * True only when a non-empty chart property map is stored.
     */
    public boolean isChartAvailable() {
        HashMap chartProperties = getChartProperties();
        if( (chartProperties == null) || (chartProperties.size() == 0) ) {
            return false;
        }
        return true;
    }
    
    public void setChartProperties(HashMap chartProperties) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_chartDetails", chartProperties);
    }

    public HashMap getChartProperties() {
        return (HashMap)ReportUtil.getInstance().getUserReportProperties(userId+"_chartDetails");
    }

    public void setReportVisibility( String visibility ) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportVisibility", visibility);
    }

    public String getReportVisibility() {
        // Defaults to public, so a report saved without a visibility choice is public.
        String visibility = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportVisibility");
        if( visibility == null ) {
           visibility = "public";
        }
        return visibility;
    }

    public void setFolderId(Long folderId) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_folderId", folderId);
    }

    public Long getFolderId() {
        return(Long) ReportUtil.getInstance().getUserReportProperties(userId+"_folderId");
    }

    public void setReportDesc(String reportDesc) throws Exception {
        // Null is stored as an empty string, so the description column never receives null from
        // here.
        reportDesc = (reportDesc == null ? "" : reportDesc);
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportDesc", reportDesc);
    }

    public String getReportDesc() {
        String desc = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportDesc");
        if(desc == null ) {
            desc = "";
        }
        return desc;
    }

    public void setReportName(String reportName) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_reportName", reportName);
    }

    public String getReportName() {
        // Defaults to "Untitled"; addNew also copies this value into the title.
        String reportName = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportName");
        if(reportName == null) {
            reportName = "Untitled";
        }
        return reportName;
    }

    public void setMatrixGroupColumn1(Long matrixGroupColumn1) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn1", matrixGroupColumn1);
    }

    public Long getMatrixGroupColumn1() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn1");
    }

    public void setMatrixGroupColumn2(Long matrixGroupColumn2) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn2", matrixGroupColumn2);
    }
    
    public Long getMatrixGroupColumn2() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn2");
    }

    public void setMatrixGroupColumn3(Long matrixGroupColumn3) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn3", matrixGroupColumn3);
    }

    public Long getMatrixGroupColumn3() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn3");
    }
    
    public void setMatrixGroupColumn4(Long matrixGroupColumn4) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn4", matrixGroupColumn4);
    }

    public Long getMatrixGroupColumn4() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn4");
    }
    
    public void setMatrixGroupColumn5(Long matrixGroupColumn5) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn5", matrixGroupColumn5);
    }

    public Long getMatrixGroupColumn5() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn5");
    }
    
    public void setMatrixGroup1(Long matrixGroup1) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup1", matrixGroup1);
    }

    public Long getMatrixGroup1() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup1");
    }
    
    public void setMatrixGroup2(Long matrixGroup2) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup2", matrixGroup2);
    }

    public Long getMatrixGroup2() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup2");
    }

    public void setMatrixGroup3(Long matrixGroup3) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup3", matrixGroup3);
    }
    
    public Long getMatrixGroup3() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup3");
    }

    public void setMatrixGroup4(Long matrixGroup4) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup4", matrixGroup4);
    }

    public Long getMatrixGroup4() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup4");
    }
    
    public void setMatrixGroup5(Long matrixGroup5) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup5", matrixGroup5);
    }

    public Long getMatrixGroup5() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup5");
    }
    
    public void setMatrixCountColumn(Long matrixCountColumn) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixCountColumn", matrixCountColumn);
    }

    public Long getMatrixCountColumn() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixCountColumn");
    }

    public void showSummaryDetails (boolean summaryOnly) {
        this.summaryOnly = summaryOnly;
    }

    public void setMatrixReportType(String matrixReportType) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixReportType", matrixReportType);
	}

    public String getMatrixReportType() {
        // Defaults to "simple"; addNew uses it to choose between matrix types 3 and 4.
        String matrixReportType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixReportType");
        if(matrixReportType == null) {
            matrixReportType = "simple";
        }
        return matrixReportType;
	}
	
    public void setSimpleTopColumn(Long simpleTopColumn) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_simpleTopColumn", simpleTopColumn);
    }
    
    public Long getSimpleTopColumn() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleTopColumn");
    }

    public void setSimpleLeftColumn(Long simpleLeftColumn) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_simpleLeftColumn", simpleLeftColumn);
    }

    public Long getSimpleLeftColumn() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleLeftColumn");
    }

    public void setSimpleMatrixCountColumn(Long simpleMatrixCountColumn) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_simpleMatrixCountColumn", simpleMatrixCountColumn);
    }

    public Long getSimpleMatrixCountColumn() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleMatrixCountColumn");
    }

    public void setSimpleMatrixSummaryType(String simpleMatrixSummaryType) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_simpleMatrixSummaryType", simpleMatrixSummaryType);
    }

    public String getSimpleMatrixSummaryType() {
        // Defaults to "Count" when no summary type is stored.
        String simpleMatrixSummaryType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleMatrixSummaryType");
        if(simpleMatrixSummaryType == null) {
            simpleMatrixSummaryType = "Count";
        }
        return simpleMatrixSummaryType;
    }

    public void setDateFilterColumn(Long dateFilterColumn) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterColumn", dateFilterColumn);
    }

    public Long getDateFilterColumn() {
        return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterColumn");
    }

    public void setDateFilterType(String dateFilterType) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterType", dateFilterType);
    }

    public String getDateFilterType() {
        // Numeric text of a predefined range choice. Every caller parses it with Integer.parseInt
        // or new Long, so it must be set whenever the filter type is predefined.
        return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterType");
    }

    public void setPreDateFilterType(String preDateFilterType) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_preDateFilterType", preDateFilterType);
    }

    public String getPreDateFilterType() {
        // Either "predefined" or another value, which every builder in this class treats as a
        // custom from/to range.
        return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_preDateFilterType");
    }

    public void setPreFromDate(String preFromDate) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_preFromDate", preFromDate);
    }

    public String getPreFromDate() {
        // Date text as entered, converted through ReportUtil.getDateLongValue wherever it is used.
        return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_preFromDate");
    }

    public void setPreToDate(String preToDate) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_preToDate", preToDate);
    }

    public String getPreToDate() {
        return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_preToDate");
    }

    public void setMatrixSummaryType(String matrixSummaryType) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixSummaryType", matrixSummaryType);
	}

    public String getMatrixSummaryType() {
        // Defaults to "Count", like the simple matrix summary type.
        String matrixSummaryType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixSummaryType");
        if(matrixSummaryType == null) {
            matrixSummaryType = "Count";
        }
        return matrixSummaryType;
	}

    public void setMatrixColumnGroupBy1(String matrixColumnGroupBy1) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy1", matrixColumnGroupBy1);
    }

    public String getMatrixColumnGroupBy1() {
        String matrixColumnGroupBy1 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy1");
	   	// Unset and "-1" both fall back to "Year,Month" here. The other four getters fall back
	   	// only when unset, so a stored "-1" is returned as is for groups 2 to 5.
	   	if((matrixColumnGroupBy1 == null) || matrixColumnGroupBy1.equals("-1") ) {
	   		matrixColumnGroupBy1 = "Year,Month";
        }
    	return matrixColumnGroupBy1;
	}

    public void setMatrixColumnGroupBy2(String matrixColumnGroupBy2) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy2", matrixColumnGroupBy2);
    }

    public String getMatrixColumnGroupBy2() {
        String matrixColumnGroupBy2 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy2");
	    if((matrixColumnGroupBy2 == null)){
			matrixColumnGroupBy2 = "Year,Month";
        }
        return matrixColumnGroupBy2;
    }

    public void setMatrixColumnGroupBy3(String matrixColumnGroupBy3) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy3", matrixColumnGroupBy3);
    }

    public String getMatrixColumnGroupBy3() {
        String matrixColumnGroupBy3 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy3");
	    if((matrixColumnGroupBy3 == null)) {
			matrixColumnGroupBy3 = "Year,Month";
        }
        return matrixColumnGroupBy3;
    }

    public void setMatrixColumnGroupBy4(String matrixColumnGroupBy4) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy4", matrixColumnGroupBy4);
    }

    public String getMatrixColumnGroupBy4() {
        String matrixColumnGroupBy4 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy4");
	    if((matrixColumnGroupBy4 == null)) {
			matrixColumnGroupBy4 = "Year,Month";
        }
        return matrixColumnGroupBy4;
    }

    public void setMatrixColumnGroupBy5(String matrixColumnGroupBy5) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy5", matrixColumnGroupBy5);
    }

    public String getMatrixColumnGroupBy5() {
        String matrixColumnGroupBy5 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy5");
	    if((matrixColumnGroupBy5 == null)) {
			matrixColumnGroupBy5 = "Year,Month";
        }
        return matrixColumnGroupBy5;
    }

    public void setMetricsGroupColumns(ArrayList groupColumns) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId+"_metricsGroupColumns", groupColumns);
    }

    // Pads the stored group column list up to five entries with -1 (no column).
    public ArrayList getMetricsGroupColumns() {
        // Example: a stored [12, 15] comes back as [12, 15, -1, -1, -1], and with nothing stored
        // the result is five -1 values, so the list is never empty.
        ArrayList groupColumns = (ArrayList)ReportUtil.getInstance().getUserReportProperties(userId+"_metricsGroupColumns");
        int size = (groupColumns == null ? 0 : groupColumns.size());
        if(groupColumns == null || size < 5) {
            if(groupColumns == null) {
                groupColumns = new ArrayList(size);
            }
            for(int i=(size+1);i<=5;i++) {
                groupColumns.add(new Long(-1L));
            }
        }

        return groupColumns;
    }

    /**
     * Runs the chart query and hands the chart data to the request. The query comes from
     * "_chart_query" or, when a reportId parameter is present, from the saved report. A predefined
     * date range is written into the SQL by replaceDate; a custom range is not. Without a query,
     * or when no chart data can be built, a small HTML page saying "Unable to generate graph view"
     * is written to the response and false is returned. On success the JSON is stored as
     * "generatedGraph_<userId>", set as request attribute graph_data, and true is returned.
     */
    public boolean getChart(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String chart_query = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_chart_query");
        if (req.getParameter("reportId") != null) { //No I18N
            chart_query = getChartQuery(new Long(req.getParameter("reportId"))); //No I18N
        }
        Long dateFilterColumn = getDateFilterColumn();
        String preDateFilterType = getPreDateFilterType();
        if (dateFilterColumn != null && "predefined".equals(preDateFilterType)) {      //No I18N
            String filter_type = ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
            filter_type = filter_type.toLowerCase().replaceAll(" ", "_"); //No I18N
            ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
            if (chart_query != null) {
                chart_query = replaceDate(chart_query, ht);
            }
        }
        Connection conn = null;
        ResultSet rs = null;
        try {
            if (chart_query == null) {
                PrintWriter writer = res.getWriter();
                writer.println("<HTML>"); //No I18N
                // The report title is HTML-encoded before it is written into the page.
                writer.println("<HEAD><TITLE>" + XSSEncoder.getInstance().encodeHTML(getReportTitle()) + "</TITLE></HEAD>"); //No I18N
                writer.println("<BODY><TABLE width=\"100%\" height=\"100%\"><TR><TD align=\"center\">"); //No I18N
                writer.println("Unable to generate graph view"); //No I18N
                writer.println("</TD></TR></TABLE></BODY>"); //No I18N
                writer.println("</HTML>"); //No I18N
                writer.close();
                return false;
            }
            RelationalAPI.getInstance();
            conn = DBUtilities.getInstance().getConnection("Get Charts For Report");
            rs = ReportUtil.executeReportQuery(chart_query, conn);
            // The module_id request parameter is required and must be an integer; it picks the
            // column metadata used to label the chart.
            int tmp_mid = Integer.parseInt(req.getParameter("module_id")); //No I18N
            Locale locale = ResourcesUtil.getInstance().getLocale(req);
            HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(tmp_mid), locale);
            Properties prop = new Properties();
            prop.setProperty("user_id", userId.toString());

            JSONObject graph_dt = DataConstructor.getInstance().constructChartData(rs, colDetails, getChartProperties(), true, false, locale, req.getParameter("reportId") != null ? Long.valueOf(Long.parseLong(req.getParameter("reportId"))) : null, ReportUtil.getInstance().isListViewEnabledForCharts(getModuleID()));

            if (graph_dt != null) {
                ReportUtil.getInstance().setUserReportProperties("generatedGraph_" + userId, graph_dt.toString()); //No I18N
                req.setAttribute("graph_data", graph_dt); //No I18N
                return true;
            } else {
                PrintWriter writer = res.getWriter();
                writer.println("<HTML>"); //No I18N
                writer.println("<HEAD><TITLE>" + XSSEncoder.getInstance().encodeHTML(getReportTitle()) + "</TITLE></HEAD>"); //No I18N
                writer.println("<BODY><TABLE width=\"100%\" height=\"100%\"><TR><TD align=\"center\">"); //No I18N
                writer.println("Unable to generate graph view"); //No I18N
                writer.println("</TD></TR></TABLE></BODY>"); //No I18N
                writer.println("</HTML>"); //No I18N
                writer.close();
                return false;
            }

        } catch (Exception e) {
            throw e;
        } finally {
            // Result set and connection are closed quietly whether the chart succeeded or failed.
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(conn);
        }
    }

    /**
     * Re-exports a matrix report that generateMatrixReport already compiled and filled, using the
     * fill parameters stored under "_previewmap". The design for the given reportId is preferred
     * and temp.jasper is the fallback. A missing design or parameter map raises "Unable to
     * generate preview". The report is filled again without pagination, its first page is widened
     * to fit the content, and it is exported in the requested format.
     */
    public ByteArrayOutputStream generateMatrixReportPreview(Properties prop) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        System.currentTimeMillis();
        String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
        String reportId = prop.getProperty("reportId"); //No I18N
        if (!new File(jasper_file + File.separator + userId).isDirectory()) {
            new File(jasper_file + File.separator + userId).mkdirs();
        }

        jasper_file = jasper_file + File.separator + userId + File.separator + reportId + ".jasper"; //No I18N

        boolean jasper_avail = new File(jasper_file).exists();
        if (!jasper_avail) {
            jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
            jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper"; //No I18N
            jasper_avail = new File(jasper_file).exists();
            if (!jasper_avail) {
                throw new Exception("Unable to generate preview"); //No I18N
            }
        }
        HashMap map = (HashMap) ReportUtil.getInstance().getUserReportProperties(userId + "_previewmap");
        if (map == null) {
            throw new Exception("Unable to generate preview"); //No I18N
        }
        // The stored map is changed in place: pagination is switched off, and the virtualizer is
        // added for this fill and removed again in the finally block.
        map.put("IS_IGNORE_PAGINATION", new Boolean(true));

        JRVirtualizer virtualizer = null;

        try {
            // Registers the export with ReportStabilityUtil; endReportOperation in the finally
            // block releases it on every path, including failures.
            ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
            virtualizer = getVirtualizer();
            map.put("REPORT_VIRTUALIZER", virtualizer); //No I18N
            RelationalAPI.getInstance();
            Connection conn = null;
            try {
                JasperPrint print = null;
                try {
                    conn = DBUtilities.getInstance().getConnection("Matrix Report Preview");
                    JasperReport jasperReport = ReportUtil.getInstance().getJasperReport(jasper_file);
                    print = JasperFillManager.fillReport(jasperReport, map, conn);
                } finally {
                    DBUtilities.closeQuietly(conn);
                }
                List pages = print.getPages();
                // Only the first page is examined; with pagination ignored, JasperReports lays the
                // whole report out on that one page.
                JRPrintPage page = (JRPrintPage) pages.get(0);

                List elements = page.getElements();
                JRPrintElement element = null;
                JRPrintElement innerElement = null;
                int max = 0;
                int index = 0;
                // Finds the largest x position among the page elements and the direct children of
                // frames; the marker-width elements are fitted to this right edge.
                for (int j = 0; j < elements.size(); j++) {
                    element = (JRPrintElement) elements.get(j);
                    if (element instanceof JRTemplatePrintFrame) {
                        JRTemplatePrintFrame frame = (JRTemplatePrintFrame) element;
                        List frameElements = frame.getElements();
                        for (int k = 0; k < frameElements.size(); k++) {
                            innerElement = (JRPrintElement) frameElements.get(k);
                            if (innerElement.getX() > max) {
                                max = innerElement.getX();
                            }
                        }
                    }
                    if (element.getX() > max) {
                        max = element.getX();
                    }
                }
                // Worked example with max = 800: widths 100000 and 100001 become 900, 100002
                // becomes 265 at x 635, 100003 becomes 400 at x 5, 100004 becomes 490 at x 410,
                // and the page width below becomes 920.
                for (int j = 0; j < elements.size(); j++) {
                    element = (JRPrintElement) elements.get(j);
                    // elements with these marker widths are resized and placed relative to the rightmost element
                    if (element.getWidth() == 100000) {
                        element.setWidth(max + 100);
                        elements.set(j, element);
                    } else if (element.getWidth() == 100001) {
                        element.setWidth(max + 100);
                        elements.set(j, element);
                    } else if (element.getWidth() == 100002) {
                        element.setWidth(265);
                        element.setX(max - 165);
                        elements.set(j, element);
                    } else if (element.getWidth() == 100003) {
                        element.setWidth(max / 2);
                        element.setX(5);
                        elements.set(j, element);
                    } else if (element.getWidth() == 100004) {
                        element.setWidth(max / 2 + (60 + 30));
                        element.setX(max / 2 + 10);
                        elements.set(j, element);
                    }
                }
                // The page width follows the widest content plus 120.
                print.setPageWidth(max + 120);
                if (print == null) {
                    throw new Exception("Unable to generate html file!!!");
                }
                String report_type = prop.getProperty("report_type");
                Exporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
                // "removeTitle" is a comma-terminated list of lower-case formats, so type PDF
                // matches when the list contains "pdf,". The header-less configuration is used
                // here only when no module property is given.
                if (ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(report_type.toLowerCase() + ",") && prop.getProperty("module") == null) {
                    exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
                }
                exporter.exportReport();
            } catch (Exception ex) {
                throw ex;
            }
        } finally {
            ReportStabilityUtil.getInstance().endReportOperation(userId);
            if (virtualizer != null) {
                virtualizer.cleanup();
                map.remove("REPORT_VIRTUALIZER"); //No I18N
            }
            // Closing a ByteArrayOutputStream has no effect, so the returned stream still holds
            // the exported bytes.
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        return byteArrayOutputStream;
    }

    public ByteArrayOutputStream generateMatrixReport(HttpServletRequest req, Properties prop) throws Exception {
        return generateMatrixReport(req, prop, false);
    }

    /**
     * Builds, compiles, fills and exports a simple or advanced matrix report from the stored
     * settings. The SQL comes from getQuery. The design comes from SetupMatrixReportPage or
     * SetupAdvancedMatrixReportPage and is compiled to reports/<userId>/<reportId>.jasper, or
     * temp.jasper without an id. The date range is passed as fromdate1 and todate1. On-screen runs
     * (non-null request) store the parameter map and the filled print for the preview, page and
     * export methods, and widget runs get the bytes and an empty-report flag as request
     * attributes.
     */
    public ByteArrayOutputStream generateMatrixReport(HttpServletRequest req, Properties prop, boolean isWidget) throws Exception 
	{   		logger.log(Level.INFO, "Matrix Report :: Generation Begins");    
    		ByteArrayOutputStream ba = new ByteArrayOutputStream();   
    		long stime = System.currentTimeMillis();    
    		StringBuffer logBuffer = new StringBuffer();
	    			String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";

    			if(!new File(jasper_file+File.separator+userId).isDirectory()){
					new File(jasper_file+File.separator+userId).mkdirs();
				}
    			String reportId = prop.getProperty("reportId");
    			if(reportId != null) {
    				jasper_file =  jasper_file+File.separator+userId+File.separator + reportId + ".jasper";
    			}
    			else {
    				jasper_file = jasper_file+File.separator+userId+File.separator + "temp.jasper";
    			}
    						// module_id is unboxed here, so a module must already be stored.
    						logBuffer.append("ReportID : ").append(reportId);     			logBuffer.append("\n");     			logBuffer.append("Report started by userid").append(userId).append(" on ").append(ReportUtil.getInstance().getCurrentTimeStamp());     			logBuffer.append("\n");     			long module_id = getModuleID();    
    			Locale locale = null;
    			if(req != null){
    				locale = ResourcesUtil.getInstance().getLocale(req);
    			}else{
    				// Without a request, as in scheduled runs, the locale comes from the user's
    				// settings.
    				locale = ResourcesUtil.getInstance().getLocale(new Long(userId));
	    		}

				SDResourceBundle bnd = new SDResourceBundle(locale);
    			// Each getQuery call rebuilds the SQL from the stored settings. The two strings
    			// are stored under userId + "showQuerySQL_query" (no underscore) and userId +
    			// "_query".
    			String report_query = (String)getQuery(locale,false,false,false,false,true).get("report_query");
               	String showQuerySQL = (String)getQuery(locale,false,false,false,false,true).get("showQuerySQL_query");
                ReportUtil.getInstance().setUserReportProperties(userId + "showQuerySQL_query", showQuerySQL);
    			ReportUtil.getInstance().setUserReportProperties(userId+"_query", report_query);
    
    			Map map = new LinkedHashMap(); 
				// The whole matrix is laid out without page breaks; the width fitting after the
				// fill relies on a single page.
				map.put("IS_IGNORE_PAGINATION", new Boolean(true));
	           // Setting Title    
    			map.put("title",getReportTitle());
				logBuffer.append("Report Title : ").append(getReportTitle());     			logBuffer.append("\n");
	     			//Date Filter          
	       
    			Long dateFilterColumn = getDateFilterColumn();	   
    			String preDateFilterType = getPreDateFilterType();   
    			// A predefined range takes both bounds from getFromToDate. A custom range sets
    			// each bound only when getDateLongValue does not return an empty string, so either
    			// end can stay open.
    			if(dateFilterColumn != null){         
					if("predefined".equals(preDateFilterType)) {
						String filter_type = ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
						// The range name is normalised before getFromToDate looks it up, so a name
						// such as This Week becomes this_week.
						filter_type 	= filter_type.toLowerCase().replaceAll(" ","_");
						ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
						map.put("fromdate1",ht.get(0));
						map.put("todate1",ht.get(1));
					}
					else			{
						if (!ReportUtil.getInstance().getDateLongValue(getPreFromDate()).equals("")){
                                       map.put("fromdate1",new Long(ReportUtil.getInstance().getDateLongValue(getPreFromDate())));
						}
						if (!ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd").equals("")){
                                       map.put("todate1",new Long(ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd")));
						}
					}       
    			}      
				//Date Filter Ends   
    JRVirtualizer virtualizer = null;
                try
                {
                JasperDesign jd = null;    
                            // The SQL returned by ReportStabilityUtil replaces the getQuery result
                            // from here on. The last argument is true when there is no request,
                            // and endReportOperation in the finally block closes the operation.
                            report_query = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_MATRIX_REPORT, (req==null));

    			HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(module_id),locale);
    			// A simple matrix needs a top, a left and a summary column. An advanced matrix
    			// takes up to five row groups and five column groups through a Hashtable keyed
    			// "group-n", "column-group-n" and "column_groupby-n".
    			if("simple".equals(getMatrixReportType()))    			{					SetupMatrixReportPage smrp =  new SetupMatrixReportPage();
                                        Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
	        			fld.get("date_format").toString(); 
    				try
    				{
    				// Cell size comes from the report settings. If parsing or any setter in this
    				// block throws, the error is printed and the page object keeps its own
    				// defaults.
    				int width = Integer.parseInt(fld.get("cell_width").toString());
    				int height = Integer.parseInt(fld.get("cell_height").toString());
    	    				// Widgets skip the i18n captions, logo, date filter caption and
    	    				// organisation header.
    	    				if(!isWidget)
    	    				{
                                                String createdOni18nMessage = "Created on";
                                                String totali18nMessage = "Total";
        						try{
    								createdOni18nMessage = bnd.getString("sdp.reports.default.createdonmsg");
    	    						totali18nMessage = bnd.getString("sdp.common.total");
    							}catch(Exception e){}
    							smrp.setCreatedOni18nMessage(createdOni18nMessage);
    							smrp.setTotali18nMessage(totali18nMessage);
    	    				}
					// replace_null_as may be a resource key; it is translated when the bundle
					// knows it and used as written otherwise.
					String replaceNullValueAs = fld.get("replace_null_as").toString(); 
    						try{
    							replaceNullValueAs = bnd.getString(replaceNullValueAs);
    						}catch(Exception e){}
    						smrp.replaceNullValueAs(replaceNullValueAs);
    	    	    			smrp.setCellWidth(width);
    	    	    			smrp.setCellHeight(height);
							smrp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));
    						smrp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
    				}
    				catch(Exception e)
    				{
    					e.printStackTrace();
    				}
    				if(!isWidget)
    				{
    					smrp.setLogo(prop.getProperty("logo"));
    		    			smrp.setDateFilterColumn( (ColumnData)colDetails.get(dateFilterColumn) );
    		    			String generatedby_msg = bnd.getString("sdp.reports.customreport.generatedby")+" ";
    						generatedby_msg += ReportUtil.getInstance().getUserName(userId);
							smrp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(),generatedby_msg);
    				}
    				ColumnData top   = (ColumnData)colDetails.get(getSimpleTopColumn());
    				ColumnData left   = (ColumnData)colDetails.get(getSimpleLeftColumn());    			ColumnData summary_col   =  (ColumnData)colDetails.get(getSimpleMatrixCountColumn());
     				// Without a summary column the left column is summarised.
     				if(summary_col == null)    				{    					summary_col = left;    				}    				
    				jd =smrp.getJasperDesign(top, left, summary_col,getSimpleMatrixSummaryType(),report_query, locale,isWidget);    				
    				// The design is recompiled on every run, overwriting the file for this report
    				// or temp.jasper.
    				JasperCompileManager.compileReportToFile(jd,jasper_file);
    			}
    			else {
    				SetupAdvancedMatrixReportPage smrp =  new SetupAdvancedMatrixReportPage();
     				Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
	        			fld.get("date_format").toString(); 
    				try
    				{
    				int width = Integer.parseInt(fld.get("cell_width").toString());
    				int height = Integer.parseInt(fld.get("cell_height").toString());
    	    				if(!isWidget)
    	    				{
                                                String createdOni18nMessage = "Created on";
                                                String totali18nMessage = "Total";
        						try{
    								createdOni18nMessage = bnd.getString("sdp.reports.default.createdonmsg");
    	    						totali18nMessage = bnd.getString("sdp.common.total");
    							}catch(Exception e){}
    							smrp.setCreatedOni18nMessage(createdOni18nMessage);
    							smrp.setTotali18nMessage(totali18nMessage);
    	    				}
    						String replaceNullValueAs =  fld.get("replace_null_as").toString();
    						try{
    							replaceNullValueAs = bnd.getString(replaceNullValueAs);
    						}catch(Exception e){}
    		    				smrp.replaceNullValueAs(replaceNullValueAs);
    	    	    			smrp.setCellWidth(width);
    	    	    			smrp.setCellHeight(height);
							smrp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));
    						smrp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
    				}
    				catch(Exception e)
    				{
    					e.printStackTrace();
    				}
    				if(!isWidget)
    				{
    					smrp.setLogo(prop.getProperty("logo"));
    		    			smrp.setDateFilterColumn( (ColumnData)colDetails.get(dateFilterColumn) );
    		    			String generatedby_msg =  bnd.getString("sdp.reports.customreport.generatedby")+" ";
    						generatedby_msg += ReportUtil.getInstance().getUserName(userId);
							smrp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(),generatedby_msg);
    				}					Hashtable hash = new Hashtable();
        			// Only row groups whose column metadata exists are added, so an id of -1 or
        			// null is simply left out of the design.
        			hash.put("group-1",colDetails.get(getMatrixGroup1()));
    				if(colDetails.get(getMatrixGroup2()) != null) {
    					hash.put("group-2",colDetails.get(getMatrixGroup2()));
    				}
    				if(colDetails.get(getMatrixGroup3()) != null) {
    					hash.put("group-3",colDetails.get(getMatrixGroup3()));
    				}
    				if(colDetails.get(getMatrixGroup4()) != null) {
    					hash.put("group-4",colDetails.get(getMatrixGroup4()));
    				}
    				if(colDetails.get(getMatrixGroup5()) != null) {
    					hash.put("group-5",colDetails.get(getMatrixGroup5()));
    				}
    				// Without an explicit count column, count on the deepest configured group
    				if(colDetails.get(getMatrixCountColumn()) == null) {
    					// Example: with groups 1 to 3 set and no count column, group 3 is counted.
    					if(colDetails.get(getMatrixGroup5()) != null) {
    						hash.put("count_column", colDetails.get(getMatrixGroup5()));
    					}
    					else if(colDetails.get(getMatrixGroup4()) != null) {
    						hash.put("count_column", colDetails.get(getMatrixGroup4()));				
    					}
    					else if(colDetails.get(getMatrixGroup3()) != null) {
    						hash.put("count_column", colDetails.get(getMatrixGroup3()));				
    					}
    					else if(colDetails.get(getMatrixGroup2()) != null) {
    						hash.put("count_column", colDetails.get(getMatrixGroup2()));				
    					}
    					else {
    						hash.put("count_column", colDetails.get(getMatrixGroup1()));
    					}
    				}
    				else {
    					hash.put("count_column", colDetails.get(getMatrixCountColumn()));
    				}
    				hash.put("column-group-1", colDetails.get(getMatrixGroupColumn1()));
    				HashMap advancedMatrixDateColumns = ReportConfig.getInstance().getDateColumns(module_id, locale);
    				// As in addNew, the group-by setting is passed only for column groups that are
    				// date columns.
    				if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn1())){
    					hash.put("column_groupby-1", getMatrixColumnGroupBy1());
    				}
    				if(colDetails.get(getMatrixGroupColumn2()) != null) {
    					hash.put("column-group-2", colDetails.get(getMatrixGroupColumn2()));
    					if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn2())){
    						hash.put("column_groupby-2", getMatrixColumnGroupBy2());
    					}
    				}
    				if(colDetails.get(getMatrixGroupColumn3()) != null) {
    					hash.put("column-group-3", colDetails.get(getMatrixGroupColumn3()));
    					if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn3())){
    						hash.put("column_groupby-3", getMatrixColumnGroupBy3());
    					}
    				}
    				if(colDetails.get(getMatrixGroupColumn4()) != null) {
    					hash.put("column-group-4", colDetails.get(getMatrixGroupColumn4()));
    					if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn4())){
    						hash.put("column_groupby-4", getMatrixColumnGroupBy4());
    					}
    				}
    				if(colDetails.get(getMatrixGroupColumn5()) != null) {
    					hash.put("column-group-5", colDetails.get(getMatrixGroupColumn5()));
    					if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn5())){
    						hash.put("column_groupby-5", getMatrixColumnGroupBy5());
    					}
    				}
    				hash.put("summary_type", getMatrixSummaryType());
    				jd = smrp.getJasperDesign(hash, report_query,locale,isWidget);
    				JasperCompileManager.compileReportToFile(jd,jasper_file);
    				}	    			map.put("Details",new LinkedHashMap());    
	    			// The design receives the SQL through the query parameter and runs it over the
	    			// connection passed to the fill.
	    			map.put("query",report_query);   	   			
					RelationalAPI.getInstance(); 

					virtualizer=getVirtualizer();

					map.put("REPORT_VIRTUALIZER", virtualizer);
	    			
	    			JasperPrint jp = null;
	    			Connection conn = null;
	    			try 
					{
	    				JasperReport jr = ReportUtil.getInstance().getJasperReport(jasper_file);
	    				conn = DBUtilities.getInstance().getConnection("Generate Matrix Report");
					   logger.log(Level.INFO,"Matrix Report :: Jasper Fill Report Begins");
	    				// The compiled report runs its own query over this connection, which is
	    				// closed right after the fill.
	    				jp= JasperFillManager.fillReport(jr,map,conn);
					}
					finally 
					{
						DBUtilities.closeQuietly(conn);
	                }
	                
	    			if(jp == null)
	    			{
	    				throw new Exception("Unable to generate html file!!!");
	    			}	    				    				    				    		    			
	    			List list1 = jp.getPages();
	    			JRPrintPage jpp = (JRPrintPage)list1.get(0);
	    			List list2 = jpp.getElements();
	    			JRPrintElement jpe = null;
	    			JRPrintElement jpe1 =null;
	    			int max = 0;
	    			int index = 0;
	    			// Assumed empty until a frame's text shows otherwise; widget runs pass the
	    			// result to the request.
	    			boolean isEmptyReport = Boolean.TRUE;
	    			int k;
	    			// Find the right-most element position and whether the report shows only a no-data message
	    			for(int i=0; i<list2.size(); i++) {
	    				jpe = (JRPrintElement)list2.get(i);
	    				if(jpe instanceof JRTemplatePrintFrame) {
	    					JRTemplatePrintFrame jpf = (JRTemplatePrintFrame)jpe;
	    					List list3 = jpf.getElements();
	    					for(k=0; k<list3.size(); k++) {
	    						jpe1 = (JRPrintElement)list3.get(k);
                                // A nested frame whose first element is text is checked while the
                                // report still looks empty. The no-data message (either resource)
                                // records a row count of 0; any other text marks the report as
                                // having data and ends further checks.
                                if(isEmptyReport && jpe1 instanceof JRTemplatePrintFrame && (((JRTemplatePrintFrame)jpe1).getElements().get(0) instanceof JRTemplatePrintText))
                                {
                                    String nodata = ((JRTemplatePrintText)((JRTemplatePrintFrame)jpe1).getElements().get(0)).getFullText();
                                    if(bnd.getString("sdp.report.nodatamessage").equals(nodata) || bnd.getString("sdp.common.nodata").equals(nodata))	{										
	    									ReportUtil.getInstance().setUserReportProperties(userId + "_report_row_count", new Integer(0)); 
                                    }else {
                                        isEmptyReport = Boolean.FALSE;
                                    }
	    					}	    						
	    						if(jpe1.getX() > max) {
	    							max = jpe1.getX();
	    						}		    					    					    					    						
	    					}		    				
	    				}
	    				if(jpe.getX() > max ) {
	    					max = jpe.getX();
	    				}
	    			}
				
	    			// Elements designed with marker widths are resized and placed relative to the widest content
	    			for(k=0; k<list2.size(); k++) {
	    				jpe = (JRPrintElement)list2.get(k);	    				
	    				if(jpe.getWidth() == 100000) {
	    					jpe.setWidth(max+100);
	    					list2.set(k,jpe);
	    				}
	    				else if(jpe.getWidth() == 100001) {
	    					jpe.setWidth(max+100);
	    					list2.set(k,jpe);
	    				}		    			
	    				else if(jpe.getWidth() == 100002) {
	    					jpe.setWidth(265);
	    					jpe.setX(max - 165);
	    					list2.set(k,jpe);
	    				}
	    				else if(jpe.getWidth() == 100003) {
	    					jpe.setWidth(max/2);
	    					jpe.setX(5);
	    					list2.set(k,jpe);
	    				}
	    				else if(jpe.getWidth() == 100004) {
	    					// Same arithmetic as the preview method: max/2 + 90 there is written
	    					// as max/2 + 60 + 30, so both place these elements alike.
	    					jpe.setWidth((max/2)+90);
	    					jpe.setX((max/2)+10);
	    					list2.set(k,jpe);
	    				}			    			
	    			}    					    			
	    			
	    			jp.setPageWidth(max+120);
					String report_type = prop.getProperty("report_type");    			
	    
                    // The exporter is also built for widgets. The header-less configuration is
                    // applied only to scheduled exports whose format is in the removeTitle list.
                    Exporter exporter = ReportUtil.getInstance().getReportExporter(report_type, ba, jp, isWidget);
                    if("schedule_export".equals(prop.getProperty("module"))){
                        String reportTypes = ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString();
                        if(reportTypes.contains(report_type.toLowerCase() + ",")){
                            exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
                        }
                    }
					logger.log(Level.INFO,"Matrix Report :: Export Report Begins");
	    			exporter.exportReport();
                    // Widgets receive the bytes and the empty flag as request attributes; this
                    // branch reads the request, so widget calls must pass one.
                    if(isWidget){
                        req.setAttribute("report", ba);
                        req.setAttribute("isEmptyReport",isEmptyReport);
                    }

                    // Only on-screen runs keep the fill parameters and write the print to the
                    // user's file; getPage, export and generateMatrixReportPreview read them back.
                    if (req != null)
					{
						ReportUtil.getInstance().setUserReportProperties(userId + "_previewmap", map);
                        ReportUtil.getInstance().writeJasperPrintIntoFile(jp, userId);
					}
                }
                catch (Exception e)
				{
					throw e;}finally
                {
                                        // Always closes the stability operation and discards the
                                        // virtualizer's pages. The virtualizer is also removed
                                        // from the map, so the stored preview map never holds a
                                        // used one.
                                        ReportStabilityUtil.getInstance().endReportOperation(userId);
	    			if(virtualizer!=null)
	    			{
	    				virtualizer.cleanup();
	    				map.remove("REPORT_VIRTUALIZER");
	    			}
	    				 
				IOUtils.closeQuietly(ba);
                }
				long etime1 = System.currentTimeMillis();
				logBuffer.append("Report finished at  ").append(ReportUtil.getInstance().getCurrentTimeStamp());    			logBuffer.append("\n");
                // Elapsed time is whole seconds from integer division, so 2500 ms is logged as 2.
                logBuffer.append("Time Taken (in secs)  : ").append((etime1 - stime)/1000);     			logBuffer.append("\n");
     			logBuffer.append("No of pages : ").append(getNumberOfPages());     			logBuffer.append("\n");     			logBuffer.append("Report Type: ").append(getReportType());      			logBuffer.append("\n");     			logBuffer.append("Matrix Report Type: ").append(getMatrixReportType());
				// The query is logged at FINE after replaceEncryptionMethods. A failure to write
				// the system log is only logged and never fails the report.
				logBuffer.append("\n");     			logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));								logger.log(Level.INFO,"Matrix Report :: Report Details are {0}", logBuffer);       			String log_query = ReportUtil.getInstance().replaceEncryptionMethods(report_query);    			logger.log(Level.FINE,"Matrix Report :: Report Query: {0}", log_query);    			try {
                    ServiceDeskUtil.getInstance().populateSystemLog("Reports", "" , ReportUtil.getInstance().getTrimmedLogMessage(logBuffer), "", 2, 4);
    			}    			catch(Exception ex)
				{
                    logger.log(Level.INFO,"Matrix Report :: Exception occurred on populating System logs");    			}	
    			return ba;   
		}    
	
    /**
     * ColumnData of the stored tabular group column, or null when the map has no entry for it.
     */
    private ColumnData getGroupColumn(HashMap colDetails) throws Exception 	{     	
			ColumnData cd = (ColumnData)colDetails.get(getTabularGroupColumn());
 			return cd;
	}
	  
	/**
	 * Loads the saved report named by the reportId property into the store with fetchAllData, then
	 * runs generateMatrixReport on those settings. reportId must be numeric. The user's report
	 * directory is created here if missing, and the locale is used only for loading.
	 */
	public ByteArrayOutputStream generateMatrixReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception
	{		
		String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
		Locale locale = null;
		if(req != null){
			locale = ResourcesUtil.getInstance().getLocale(req);
		}else{
			locale = ResourcesUtil.getInstance().getLocale(new Long(userId));
		}
		Long reportId = new Long(prop.getProperty("reportId"));
		if(!new File(jasper_file+File.separator+userId).isDirectory()){
			new File(jasper_file+File.separator+userId).mkdirs();
    	}
		fetchAllData(reportId,locale,req);
	
		return generateMatrixReport(req, prop);
	}
	
	/**
	 * Same pattern for summary reports: fetchAllSummaryData, then generateSummaryReport.
	 */
	public ByteArrayOutputStream generateCompiledSummaryReport(HttpServletRequest req, Properties prop) throws Exception
	{		
		String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
		Locale locale = null;
		if(req != null){
			locale = ResourcesUtil.getInstance().getLocale(req);
		}else{
			locale = ResourcesUtil.getInstance().getLocale(new Long(userId));
		}
		Long reportId = new Long(prop.getProperty("reportId"));
		if(!new File(jasper_file+File.separator+userId).isDirectory()){
			new File(jasper_file+File.separator+userId).mkdirs();
    	}
		fetchAllSummaryData(reportId,locale);
	
		return generateSummaryReport(req, prop);
	}
	
	/**
	 * Same pattern for tabular reports: fetchAllData, then generateReport.
	 */
	public ByteArrayOutputStream generateReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception
	{		
		String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
		Locale locale = null;
		if(req != null){
			locale = ResourcesUtil.getInstance().getLocale(req);
		}else{
			locale = ResourcesUtil.getInstance().getLocale(new Long(userId));
		}
		Long reportId = new Long(prop.getProperty("reportId"));
		if(!new File(jasper_file+File.separator+userId).isDirectory()){
			new File(jasper_file+File.separator+userId).mkdirs();
    	}
		fetchAllData(reportId,locale,req);
	
		return generateReport(req, prop);
	}

	/**
	 * Returns the given id unchanged when it is not null. Otherwise it looks up the summary main
	 * report of the module, moving up to the parent module when the module has none, and gives 0
	 * when nothing is found. For example, module 5 without a row, whose parent 2 has REPORTID 40,
	 * yields 40.
	 */
	public Long getReportId(Long reportId, Long moduleId) throws Exception{
    	Long rId;
    	if(reportId==null){
    	    Criteria crit1 = new Criteria(new Column("SummaryMainReportDetails", "MODULE_ID"), moduleId, 0);
            Row reportRow = DataAccessUtil.getInstance().get("SummaryMainReportDetails", crit1).getRow("SummaryMainReportDetails");
            rId = null;
            if(reportRow!=null){
            	rId = (Long)reportRow.get("REPORTID");
            } else {
            	// fall back to the report of the parent module
            	Long parentModuleId = getParentModuleId(moduleId);
            	if(moduleId != null){
            		rId = getReportId(reportId, parentModuleId);
            	}
            }
            
            if(rId != null){
            	return rId;
            }
            else{
            	return new Long(0);
            }
    	}
		return reportId;
	}
	
    /**
     * Generates the summary report for the given request and properties and returns it as a ByteArrayOutputStream.
     * @param req request
     * @param prop properties
     */
    public ByteArrayOutputStream generateSummaryReport(HttpServletRequest req, Properties prop) throws Exception{

    	// Summary reports combine one main query, grouped on the module's parameter column, with
    	// one sub-query per sub-report. When isMSPOrSCP is true the parameters map is a
    	// ReportParamMap and the date range and virtualizer are set up front. In that mode billing
    	// modules use a BillSummaryReport loaded by reflection, and rows may come from a custom
    	// data source instead of SQL. The compiled design goes to
    	// reports/<userId>/<reportId>.jasper, or temp.jasper without an id.
    	logger.log(Level.INFO, "Summary Report :: Generation Begins");

    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        long startTime = System.currentTimeMillis();
        StringBuffer logBuffer = new StringBuffer();
        Locale locale = null;
        HashMap	map = new LinkedHashMap();
        if(req != null){
        	locale = ResourcesUtil.getInstance().getLocale(req);
		}
		else{
			locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
		}
        String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";
        
        String reportId = prop.getProperty("reportId");
        logBuffer.append("ReportID : ").append(reportId).append("\n");
        logBuffer.append("Report started by userid").append(userId).append(" on ").append(ReportUtil.getInstance().getCurrentTimeStamp()).append("\n");
        
        if (!(new File(jasper_file + File.separator + userId).isDirectory())) {
            new File(jasper_file + File.separator + userId).mkdirs();
        }
        if(reportId !=null){
        	String userDir = jasper_file + File.separator + userId;
        	jasper_file = userDir + File.separator + reportId +".jasper";
        	// The canonical path check keeps the design inside the user's directory: a reportId
        	// such as ../x resolves outside it and is rejected before anything is written.
        	String userDirPath = new File(userDir).getCanonicalPath() + File.separator;
        	if(!new File(jasper_file).getCanonicalPath().startsWith(userDirPath)){
        		throw new Exception("Invalid report id : " + reportId);
        	}
        }
        else{
        	jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
        }

        SDResourceBundle bnd = new SDResourceBundle(locale);
        String query = null;
        Long reportIdL = null;
        Long dateFilterColumn = getDateFilterColumn();
        String preDateFilterType = getPreDateFilterType();
        JRVirtualizer virtualizer = null;
        
        if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
        	if(reportId!=null){
                try{
                	// A non-numeric id is only logged. reportIdL then stays null, and getReportId
                	// falls back to the module's summary report.
                	reportIdL = Long.parseLong(reportId);
                }
                catch(Exception ex){
                	logger.log(Level.INFO, "Summary Report :: Report Id ({0}) is non numeric", reportId);
                }
            }
        	reportIdL = getReportId(reportIdL, getModuleID());
        	map = new ReportParamMap();
            map.put("title",getReportTitle());
            logBuffer.append("Report Title : ").append(getReportTitle()).append("\n");
            
            virtualizer  = getVirtualizer();
    		map.put("REPORT_VIRTUALIZER", virtualizer);
            if(dateFilterColumn != null){
                if("predefined".equals(preDateFilterType)){
	                String filter_type = ReportUtil.getInstance().getDateFilterTypeName((Integer.parseInt(getDateFilterType())));
	                filter_type = filter_type.toLowerCase().replaceAll(" ","_");
	                ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
	                map.put("fromdate",ht.get(0));
	                map.put("todate", ht.get(1));
                }
                else{
                	// Here both custom bounds are parsed directly, so a custom range needs both
                	// dates in this mode. The later date block repeats these parameters with empty
                	// checks.
                	map.put("fromdate",Long.parseLong(ReportUtil.getInstance().getDateLongValue(getPreFromDate())) );
                	map.put("todate", Long.parseLong(ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd")));
                }
            }
            map.put("LOCALE", locale);
        }
        
        Hashtable qry = null;
        ArrayList columnIds1 = ReportUtil.getInstance().getSubReportColumnIds(getSubReportIds());
        ArrayList columnIds2 = ReportUtil.getInstance().getMainReportColumnIds(getModuleID(),false);
        HashMap hpid = getParamHeaderColumnID();
        String param_id = (String)hpid.get("PARAM_COLUMN");
        String header_id = (String)hpid.get("HEADER_COLUMN");
        // Sub-report columns and main report columns together decide which column metadata is
        // loaded.
        ArrayList columnIds = append(columnIds1,columnIds2);
        HashMap colDetails = ReportUtil.getInstance().getSummaryColumnDetails(getModuleID(), columnIds, locale);
        SummaryReport sr = null;
		if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
			String rep =(String) DBUtilities.getInstance().getResultObject("Report_Modules", new Criteria(Column.getColumn("Report_Modules","MODULE_ID"),this.getModuleID(),0), "MODULE_NAME");
			// Billing reports are built by a class loaded by name through a (Long, Locale,
			// HashMap, Long) constructor. Contract id and bill options come from request
			// parameters, or the contract id from the properties when there is no request.
			if("sdp.reports.customReport.billingreports".equals(rep)){
				map.put("report_file", prop.getProperty("report_file"));
				if (req != null) {
					map.put("contractId", req.getParameter("contractId"));
					if(req.getParameter("billId") != null){
						map.put("BILL_ID", Long.parseLong(req.getParameter("billId")));
					}
					if(req.getParameter("manualBillGeneration") != null){
						map.put("MANUAL_BILL", Boolean.parseBoolean((req.getParameter("manualBillGeneration"))));
					}
				}
				else {
					map.put("contractId", prop.get("contractId"));
				}
				Class summaryRepClass = Class.forName("com.adventnet.servicedesk.reports.util.BillSummaryReport");
				Class consArgType[] = new Class[] {Long.class, Locale.class, HashMap.class, Long.class};
				Constructor cons = summaryRepClass.getConstructor(consArgType);
				Object consArgs[] = new Object[] {getModuleID(), locale, colDetails, userId};
				sr = (SummaryReport) cons.newInstance(consArgs);
			}
			else {
				sr = new SummaryReport(getModuleID(), locale, colDetails, userId);
				qry = getSummarySubQuery(locale,false);
			}
		}
		else{
			sr = new SummaryReport(getModuleID(), locale, colDetails, userId);
			qry = getSummarySubQuery(locale,false);
	        // Outside that mode the main query is built here and added to the design below.
	        query = getSummaryMainQuery(locale,false);
		}
        String created_on_msg = "Created on";
        try{
        	created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
        }
        catch(Exception ex){}
        Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
        fld.get("date_format").toString();
        ServiceDeskUtil.getInstance();
		sr.setDateFormat(ServiceDeskUtil.getDateFormatForUser(userId));
        sr.setCreatedOni18nMessage(created_on_msg);
        sr.setLogo(prop.getProperty("logo"));
        String address = bnd.getString("sdp.reports.customreport.generatedby") + " ";
        address = address + ReportUtil.getInstance().getUserName(userId);
        sr.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address);
        if(!ServiceDeskUtil.getInstance().isMSPOrSCP()){
        	sr.addMainQuery(query);
        }
        sr.addFields(columnIds2);
        if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
        	sr.addTitle(getReportTitle(),map);
        }
        else{
        sr.addTitle(getReportTitle());
        }
        String replace_null_as = (String)fld.get("replace_null_as").toString();
        try{
        	replace_null_as = bnd.getString(replace_null_as);
        }
        catch(Exception ex){}
        sr.replaceNullValueAs(replace_null_as);
        String icon = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"customimages"+File.separator+hpid.get("ICON_FILE");
        sr.setSummaryHeaderIcon(icon);
        // Passing a Long selects List.remove(Object), so the parameter column's id is removed by
        // value, not by index. The column then serves as the parameter column instead of a detail
        // column.
        columnIds2.remove(new Long(param_id) );
        sr.addSubReportQuery(qry);
        sr.setParamColumn(param_id);
        sr.setSubReportIds(getSubReportIds());
        if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
        sr.addDetails(columnIds2,header_id,map);
        // When no custom data source exists for the report, the design falls back to the SQL main
        // query.
        JRDataSource dsource = ReportUtil.getInstance().getCustomDataSource(reportIdL, 0L, map);
		if(dsource == null){
        query = getSummaryMainQuery(locale,false);
        sr.addMainQuery(query);
		}
		}
        else{
        	sr.addDetails(columnIds2,header_id);
        }
        JasperDesign jd = sr.getDesign();
        JasperCompileManager.compileReportToFile( jd, jasper_file );
        // Runs outside that mode set the title and virtualizer here; the other mode set them at
        // the top.
        if (!ServiceDeskUtil.getInstance().isMSPOrSCP()) {
        	map.put( "title",getReportTitle());
            logBuffer.append("Report Title : ").append(getReportTitle()).append("\n");
        }
        try{
        	if(!ServiceDeskUtil.getInstance().isMSPOrSCP()){
            	virtualizer  = getVirtualizer();
        		map.put("REPORT_VIRTUALIZER", virtualizer);
        	}
             // Custom bounds are set only when getDateLongValue returns a non-empty value.
             if(dateFilterColumn != null){
            	if("predefined".equals(preDateFilterType)){
	                String filter_type = ReportUtil.getInstance().getDateFilterTypeName((Integer.parseInt(getDateFilterType())));
	                filter_type = filter_type.toLowerCase().replaceAll(" ","_");
	                ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
	                map.put("fromdate",ht.get(0));
	                map.put("todate", ht.get(1));
	            }
                else{
                    if(!(ReportUtil.getInstance().getDateLongValue(getPreFromDate()).equals(""))){
                    	map.put("fromdate", new Long(ReportUtil.getInstance().getDateLongValue(getPreFromDate())));
                    }
                    if(!(ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd").equals(""))){
                    	map.put("todate", new Long(ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd")));
                    }
                }
            }
        	try {
				Connection conn = null;
				JasperPrint print = null;
				try {
					conn = DBUtilities.getInstance().getConnection("Generate summary report");
					JasperReport jasperReport = ReportUtil.getInstance().getJasperReport(jasper_file);
					// In the custom mode the connection goes in as REPORT_CONNECTION and one sub
					// data source per sub-report is added through setDataSources. The fill then
					// reads from the custom data source when one exists and from the connection
					// otherwise.
					if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
			    		JRDataSource dsource = ReportUtil.getInstance().getCustomDataSource(reportIdL, 0L, map);
			    		map.put("REPORT_CONNECTION", conn);
			    		setDataSources(map, getSubReportIds(), getModuleID());
			    		logger.log(Level.INFO, "Summary Report :: Jasper Fill Report Begins");
			    		if(dsource == null){
			    			 print = JasperFillManager.fillReport(jasperReport, map, conn);
			    		}
			    		else{
			    			 print = JasperFillManager.fillReport(jasperReport, map, dsource);
			    		}
					}
					else{
						 print = JasperFillManager.fillReport(jasperReport, map, conn);
					}
					
				} finally {
					DBUtilities.closeQuietly(conn);
				}
				// Export runs only when the fill produced pages; otherwise a row count of 0 is
				// stored for the user.
				if(print != null && print.getPages().size() > 0){
					if (print == null) {
	                	throw new Exception("Unable to generate html file!!!");
	                }
	                
	                noOfPages = print.getPages().size();
	
			        String report_type = prop.getProperty("report_type");
			        Exporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
			        if ("schedule_export".equals(prop.getProperty("module")) && ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(report_type.toLowerCase()+",")) {
			            exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
			        }
			        // On-screen runs export only the first page (index 0) through the HTML page
			        // configuration.
			        if (req != null && noOfPages > 0) {
			            exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
			        }
					logger.log(Level.INFO, "Summary Report :: Export Report Begins");
					exporter.exportReport();
					
				}
				else{
					ReportUtil.getInstance().setUserReportProperties(userId+"_report_row_count", 0);
				}

				// Stores the parameters and the print for later paging and export, as the other
				// generate methods do.
				if (req != null) {
					ReportUtil.getInstance().setUserReportProperties(userId + "_previewmap", map);
					ReportUtil.getInstance().writeJasperPrintIntoFile(print, userId);
        		}
			}
			catch (Exception e) {
				throw e;
			}
            long endTime = System.currentTimeMillis();
            logBuffer.append("Report finished at  ").append(ReportUtil.getInstance().getCurrentTimeStamp()).append("\n");
            logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime)/1000).append("\n");
            logBuffer.append("No of pages : ").append(getNumberOfPages()).append("\n");
            logBuffer.append("Report Type: ").append(getReportType()).append("\n");
            logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
            logger.log(Level.INFO, "Summary Report :: Report Details are {0}", logBuffer );
            String log_query = ReportUtil.getInstance().replaceEncryptionMethods(query);
            logger.log(Level.FINE, "Summary Report :: Report Query: {0}", log_query );
            try{
            ServiceDeskUtil.getInstance().populateSystemLog("Reports","",ReportUtil.getInstance().getTrimmedLogMessage(logBuffer),"",2,4);
            }
            catch(Exception ex){
            	logger.log(Level.INFO, "Summary Report :: Exception occurred on populating System logs");
            }
        }
        finally {
        	// The virtualizer's pages are discarded and it is removed from the map even when the
        	// fill fails.
        	if(virtualizer != null){
            	virtualizer.cleanup();
            	map.remove("REPORT_VIRTUALIZER");
            }
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        return byteArrayOutputStream;
    }

    /**
     * Generates a tabular or request metrics report; the parameter named unit is the HTTP request
     * and is null for background runs. It builds the SQL with getQuery and keeps its parts in the
     * store, and runs the chart query when a chart is configured. It then lays out the page with
     * SetupReportPage, compiles a normal and an Excel design, fills one through
     * ReportStabilityUtil and exports it. On-screen runs also store the map and print for paging.
     * Returns the exported bytes.
     */
    public ByteArrayOutputStream generateReport(HttpServletRequest unit, Properties prop) throws Exception {

		logger.log(Level.INFO, "Tabular Report :: Generation Begins");
        	ReportUtil reportUtil = ReportUtil.getInstance();
        	String reporttype = getReportType();
        	String exportType = prop.getProperty("report_type");
        	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		long startTime = System.currentTimeMillis();
		StringBuffer logBuffer = new StringBuffer();
		Locale locale = null;
		if (unit != null) {
			locale = ResourcesUtil.getInstance().getLocale(unit);
		} else {
			locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
		}
		String report_query = null;
		String chart_query = null;
		String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
		// The Excel variant sits beside the normal design with an Excel_ prefix, for example
		// reports/<userId>/Excel_12.jasper.
		String excelJasper_File = jasper_file;
		String reportId = prop.getProperty("reportId");
		logBuffer.append("ReportID : ").append(reportId);
		logBuffer.append("\n");
		logBuffer.append("Report started by userid").append(userId).append(" on ").append(reportUtil.getCurrentTimeStamp());
		logBuffer.append("\n");
		if(!(new File(jasper_file+File.separator + userId).isDirectory())) {
		    new File(jasper_file+File.separator + userId).mkdirs();
		}     	 
		if(reportId!=null) {
			jasper_file = jasper_file+File.separator + userId + File.separator + reportId + ".jasper" ;
			excelJasper_File = excelJasper_File+ File.separator + userId + File.separator + "Excel_"+reportId +".jasper";
		} else {
			jasper_file = jasper_file+File.separator + userId + File.separator + "temp.jasper";
			excelJasper_File = excelJasper_File+File.separator + userId + File.separator + "Excel_temp.jasper";
		}

		Long module_id = getModuleID();

		Hashtable qry = getQuery(locale,false,false,false,false,true);
		report_query = (String) qry.get("report_query");
		String showQuerySQL = (String) qry.get("showQuerySQL_query");
		reportUtil.setUserReportProperties(this.userId+"showQuerySQL_query",showQuerySQL);
		reportUtil.setUserReportProperties(this.userId+"_query", report_query);
		chart_query = (String) qry.get("chart_query");
		// The query object and SQL parts are kept in the store for later readers in the same
		// session.
		reportUtil.setUserReportProperties(this.userId+"_select_query_object", qry.get("select_query_object"));
		String out_file = null;
		try {
			// The SQL returned by ReportStabilityUtil replaces the getQuery result; the last
			// argument is true for background runs.
			report_query = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId,ReportStabilityUtil.Operation.GENERATE_TABULAR_REPORT,unit==null);
			if(chart_query != null){
				reportUtil.setUserReportProperties(this.userId+"_chart_query", chart_query);
			}
			HashMap colDetails = reportUtil.getColumnDetails(module_id, locale);

			JSONObject graph_dt = null;
			Map map = new LinkedHashMap();
			map.put("title", getReportTitle());
			logBuffer.append("Report Title : ").append(getReportTitle());
			logBuffer.append("\n");
			if(unit == null) { //Toggling the page footer and pagination in the report via flag.
				// PDF keeps its pages, while every other background format ignores pagination.
				map.put("REMOVE_PAGE_FOOTER", "true");
				if(!prop.getProperty("report_type").equals("PDF"))
				{
				map.put("IS_IGNORE_PAGINATION", true);
				}
			}

			Long dateFilterColumn = getDateFilterColumn();

			String preDateFilterType = getPreDateFilterType();

			if(dateFilterColumn != null) {
				if ("predefined".equals(preDateFilterType)) {
					String filter_type = reportUtil.getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
					filter_type = filter_type.toLowerCase();
					filter_type = filter_type.replaceAll(" ", "_");
					ArrayList ht = reportUtil.getFromToDate(filter_type);
					map.put("fromdate", ht.get(0));
					map.put("todate", ht.get(1));
					if(chart_query != null){ //sending the fromDate and toDate to be appended in chart query
						chart_query=replaceDate(chart_query,ht);
					}

				} else {
					// A date never set, or an empty string from getDateLongValue, means no bound, and
					// the parameter is left unset.
					if (getPreFromDate() != null && !reportUtil.getDateLongValue(getPreFromDate()).equals("")) {
						map.put("fromdate",
								new Long(reportUtil.getDateLongValue(getPreFromDate())));
					}
					if (getPreToDate() != null && !reportUtil.getDateLongValue(getPreToDate(),"DayEnd").equals("")) {
						map.put("todate",
								new Long(reportUtil.getDateLongValue(getPreToDate(),"DayEnd")));
					}
				}

			}

			JRVirtualizer virtualizer = null;
			try {
				Connection conn = null;
				ResultSet rs = null;
				try{
				    conn = DBUtilities.getInstance().getConnection("Generate report");
				    HashMap chartProperties = getChartProperties();
				    // The chart query runs first on its own connection, which is closed before the
				    // page is laid out; this happens only when chart properties are stored.
				    if(chartProperties != null && chartProperties.size() > 0) {
						rs = ReportUtil.executeReportQuery(chart_query, conn);
						graph_dt = DataConstructor.getInstance().constructChartData(
								rs,
								colDetails,
								getChartProperties(),false,false, locale, Long.valueOf((reportId != null) ? Long.valueOf(reportId) : 0L), ReportUtil.getInstance().isListViewEnabledForCharts(module_id));
						if (graph_dt != null) {
							ReportUtil.getInstance().setUserReportProperties("generatedGraph_" + userId, graph_dt.toString());
							// Background runs embed the chart as an exported image in the graph
							// parameter. On-screen runs leave the parameter empty and give the
							// browser the JSON through the graph_data attribute.
							if(unit == null) {
								map.put("graph", reportUtil.exportChart(graph_dt));
							} else {
								map.put("graph", "");
								unit.setAttribute("graph_data", graph_dt);
							}
						}
				    }
				}finally{
					DBUtilities.closeQuietly(rs);
					DBUtilities.closeQuietly(conn);
				}
				SetupReportPage srp = new SetupReportPage(colDetails);
				srp.setCustomizedExcel(ReportUtil.getInstance().isRemoveExcelDatePersonalization());
				srp.setServerURL(ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance()
						.getSDWebUrl());
				Hashtable fld = reportUtil.getReportSettingVariables();
				SDResourceBundle bnd = new SDResourceBundle(locale);
				// Field sizes and captions come from the report settings and the bundle. A missing
				// caption keeps its English default, and any other failure here is printed and
				// leaves the page object's defaults.
				try {
					int stext = Integer.parseInt(fld.get("stext_field_size")
							.toString());
					int text = Integer.parseInt(fld.get("text_field_size").toString());
					int date = Integer.parseInt(fld.get("date_field_size").toString());
					int time = Integer.parseInt(fld.get("time_field_size").toString());
					int number = Integer.parseInt(fld.get("number_field_size")
							.toString());
					String date_format = fld.get("date_format").toString();
					String replace_null_as = fld.get("replace_null_as").toString();
					String created_on_msg = "Created on";
					String count = "Count";
					String sum = "Sum";
					String avg = "Avg";
					String min = "Min";
					String max = "Max";
					String report_summary = "Report Summary";
					try{
					created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
					count = bnd.getString("sdp.reports.default.summary_count");
					sum = bnd.getString("sdp.reports.default.summary_sum");
					avg = bnd.getString("sdp.reports.default.summary_avg");
					min = bnd.getString("sdp.reports.default.summary_min");
					max = bnd.getString("sdp.reports.default.summary_max");
					report_summary = bnd.getString("sdp.reports.default.summary_rs");
					}catch(Exception ex) {
					}
					srp.setCreatedOni18nMessage(created_on_msg);
					srp.setCounti18nMessage(count);
					srp.setAvgi18nMessage(avg);
					srp.setSumi18nMessage(sum);
					srp.setMini18nMessage(min);
					srp.setMaxi18nMessage(max);
					srp.setReportSummaryi18nMessage(report_summary);
					try{
						replace_null_as = bnd.getString(replace_null_as);
					}catch(Exception ex){}
					srp.replaceNullValueAs(replace_null_as);
					String total_rec = "Total records";
					try {
						total_rec = bnd
								.getString("sdp.reports.default.totalrecordsmsg");
					} catch (Exception ex) {
					}
					srp.setTotalRecordsi18nMessage(total_rec);
					srp.setFieldSize(stext, text, date, time, number);
					srp.setDateFormat((ServiceDeskUtil.getInstance().getTimeFormatForUser(userId)));
					srp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				srp.setLogo(prop.getProperty("logo"));

				ArrayList dcl = new ArrayList();
				ArrayList metricGroupColumns = null;
				int metricsGroupColumnsSize = 0;
				// Column order for the page: metrics group columns first (duplicates and -1
				// skipped), then display columns, then the tabular group column if not already
				// present.
				if ("Request Metrics Report".equals(reporttype)) {
					metricGroupColumns = this.getMetricsGroupColumns();
					metricsGroupColumnsSize = metricGroupColumns.size();
					Long groupCol = null;
					for (int i = 0; i < metricsGroupColumnsSize; i++) {
						groupCol =(Long) metricGroupColumns.get(i);
						if((groupCol != null) && (groupCol.longValue() != -1) && !dcl.contains(groupCol)) {
							dcl.add(groupCol);
						}
					}
				}
				APIReportUtil apiReportUtil = APIReportUtil.getInstance();
				dcl.addAll(apiReportUtil.convertToArrayList(getDisplayColumnList(), false));

				Long tabular_group_column = null;
				if ("Tabular Reports".equals(reporttype)) {
					tabular_group_column = getTabularGroupColumn();
					if((tabular_group_column != null) && (tabular_group_column.longValue() != -1) && !dcl.contains(tabular_group_column)) {
						dcl.add(tabular_group_column);
					}
				}
				ArrayList cnt = apiReportUtil.convertToArrayList(getCountColumns(), false);
				ArrayList sum = apiReportUtil.convertToArrayList(getSumColumns(), false);
				ArrayList avg = apiReportUtil.convertToArrayList(getAvgColumns(), false);
				ArrayList min = apiReportUtil.convertToArrayList(getMinColumns(), false);
				ArrayList max = apiReportUtil.convertToArrayList(getMaxColumns(), false);
				// Any summary at all turns removeEmptyColumn off for the page.
				if (cnt.size() > 0 || sum.size() > 0 || avg.size() > 0 || min.size() > 0 || max.size() > 0) {
					srp.removeEmptyColumn(false);
				}
				srp.addQuery(report_query);
				Long requestMetricsReportModID = reportUtil.getModuleIdByName("request.metrics.report");
				// Links are switched off by the disableLink setting and for the request metrics
				// module; otherwise the href columns found by getQuery are passed in.
				if(fld.get("disableLink").toString().equals("true") || module_id.equals(requestMetricsReportModID) ){					 
					srp.displayHyperLink(true);
				}else{
					srp.setHREFColumns(hrefids);
				}
				srp.setDateFilterColumn(dateFilterColumn);
				if ("Tabular Reports".equals(reporttype)) {
					srp.addFields(dcl, tabular_group_column, locale.getLanguage());
					// Group columns are taken out of dcl after addFields, so they are not passed
					// on again as detail or header columns.
					dcl.remove(tabular_group_column);
				} else if ("Request Metrics Report".equals(reporttype)) {
					srp.addFields(dcl, metricGroupColumns, locale.getLanguage());
					Long groupCol = null;
					for (int i = 0; i < metricsGroupColumnsSize; i++) {
						groupCol =(Long) metricGroupColumns.get(i);
						if((groupCol != null) && (groupCol.longValue() != -1)) {
							dcl.remove(groupCol);
						}
					}
				}
				// Removes the href column ids from the detail column list; getQuery added them to
				// the query for the links.
				for( Long tmpHrefid : hrefids) {
					if(!dcl.toString().equals(tmpHrefid.toString())) {
						dcl.remove(tmpHrefid);
					}
				}
				String address_org = bnd.getString("sdp.reports.customreport.generatedby") + " ";
				address_org += reportUtil.getUserName(this.userId);
				// The organisation header is told whether a chart will be shown.
				if (graph_dt != null) {
					srp.addOrganization(reportUtil.getOrganizationAddress(), address_org, true, locale);
				} else {
					srp.addOrganization(reportUtil.getOrganizationAddress(), address_org, false, locale);
				}
				// One group band for a tabular group column, one band per set metrics group
				// column, or a plain page header when there is no grouping.
				if (tabular_group_column != null && !new Long(-1L).equals(tabular_group_column)) {
					ColumnData gc = getGroupColumn(colDetails);
					srp
							.addGroupDetails(gc, dcl, cnt, sum, avg, min, max,
									getGroupSummary());
					srp.addPageHeader(dcl, false);	
				} else if (metricGroupColumns != null) {
					Long groupCol = null;
					for (int i = 0; i < metricsGroupColumnsSize; i++) {
						groupCol =(Long) metricGroupColumns.get(i);
						ColumnData gc = null;
						if((groupCol != null) && (groupCol.longValue() != -1)) {
							gc = (ColumnData)colDetails.get(groupCol);
							srp
							.addGroupDetails(gc, dcl, cnt, sum, avg, min, max,
									getGroupSummary());
						}
					}
					srp.addPageHeader(dcl, false);
				} else {
					srp.addPageHeader(dcl, true);
				}
				if (getReportSummary()) {
					srp.addReportFooter(dcl, cnt, sum, avg, min, max);
				}
				String noDataMessage = reportUtil.getNoDataMessage();
				srp.addNoDataMessage(noDataMessage);
				// Summary-only reports get no detail band.
				if(!summaryOnly) {
					srp.addDetails(dcl);
				}
				virtualizer = getVirtualizer();
				map.put("REPORT_VIRTUALIZER", virtualizer);
				JasperDesign jd = srp.getDesign();
				
				// Both designs are compiled on every run; only one of them is filled.
				JasperCompileManager.compileReportToFile(srp.getExcelJasperDesignDesign(), excelJasper_File);
				JasperCompileManager.compileReportToFile(jd, jasper_file);
				JasperPrint print = null;
				JasperPrint excelPrint = null;
				int timeout = 0;
				try{
					String compileJasperFile = jasper_file;
					conn = DBUtilities.getInstance().getConnection("Generate report");
					// The connection's network timeout is read before the fill and restored
					// afterwards if it changed during the fill.
					timeout = conn.getNetworkTimeout();
					// Scheduled XLS and XLSX exports fill the Excel design when
					// remove-date-personalization is on; every other run fills the normal design.
					if("schedule_export".equals(prop.getProperty("module"))){
						if("XLS".equals(prop.getProperty("report_type")) || "XLSX".equals(prop.getProperty("report_type"))){
							if(ReportUtil.getInstance().isRemoveExcelDatePersonalization()){
								compileJasperFile = excelJasper_File;
							}
						}
					}
					logger.log(Level.INFO, "Tabular Report :: Jasper Fill Report Begins");
					long st = System.currentTimeMillis();
					print = ReportStabilityUtil.getInstance().fillReport(userId, compileJasperFile, map, conn, null);
					long et = System.currentTimeMillis();
					logger.log(Level.INFO, "Jasper taken time in seconds : "+((et-st)/1000));
				}finally{
					if(conn.getNetworkTimeout() != timeout){
						conn.setNetworkTimeout(null, timeout);
					}
					DBUtilities.closeQuietly(conn);
				}
				if(print!=null && !(print.getPages().isEmpty())){
				noOfPages = print.getPages().size();
		               String report_type = prop.getProperty("report_type");
		               Exporter exporter = reportUtil.getReportExporter(report_type,byteArrayOutputStream,print);

		               if("schedule_export".equals(prop.getProperty("module")))
		               {
		            	   Hashtable prefs = ReportUtil.getInstance().getReportSettingVariables();
		            	   if(prefs.get("removeTitle").toString().contains(report_type.toLowerCase()+","))
		            	   {
		            		   exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
		            	   }
		               }
		               // On-screen runs export page 0 as HTML with a report context flag
		               // isReportGeneration.
		               if(unit != null && noOfPages>0)
		               {
		               		exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
							ReportContext reportContext = new CustomReportContext();
					   		reportContext.setParameterValue("isReportGeneration", true);
							exporter.setReportContext(reportContext);
		               }
		               logger.log(Level.INFO, "Tabular Report :: Export Report Begins");
		               exporter.exportReport();
				}
				/* Code to write the excel jasperPrint to byteArrayOutputStream */
				if(excelPrint != null && excelPrint.getPages().size()>0){
					noOfPages = excelPrint.getPages().size();
					Exporter exporter = reportUtil.getReportExporter(exportType,byteArrayOutputStream,excelPrint);
					if("schedule_export".equals(prop.getProperty("module")))
	   		        {
						   Hashtable prefs = ReportUtil.getInstance().getReportSettingVariables();
						   if(prefs.get("removeTitle").toString().contains(exportType.toLowerCase()+","))
		            	   {
		            		   exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(exportType));
		            	   }
	   		        }
					if(unit != null && noOfPages>0)
		            {
		            	exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
		            }
					exporter.exportReport();
				}
				// On-screen runs store the parameter map and serialize the print for getPage and
				// export. graph_data is set on the print or removed from it, so a restored print
				// tells whether a chart exists.
				if(unit != null) {
					reportUtil.setUserReportProperties(userId+"_previewmap",map);
					if(graph_dt != null) { // to differentiate graph report from the tabular report
						ReportUtil.getInstance().setUserReportProperties(this.userId+"_graph_data", graph_dt);
						print.setProperty("graph_data",graph_dt.toString());//serializing the print only after setting the graph data as property.
					}
					else{
						print.removeProperty("graph_data");
					}
					reportUtil.writeJasperPrintIntoFile(print, userId);
				}
			}catch(Exception ex) {
				throw ex;
			}
			finally
			{
				// Inner cleanup: ends the stability operation and discards the virtualized pages.
				ReportStabilityUtil.getInstance().endReportOperation(userId);
				if(virtualizer != null){
					virtualizer.cleanup();
					map.remove("REPORT_VIRTUALIZER");
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		finally {
			// The outer finally also ends the operation, which covers failures before the inner
			// try, such as in ReportStabilityUtil or while loading column metadata.
			ReportStabilityUtil.getInstance().endReportOperation(userId);
			IOUtils.closeQuietly(byteArrayOutputStream);
		}

		long endTime = System.currentTimeMillis();
		logBuffer.append("Report finished at  ").append(reportUtil.getCurrentTimeStamp());
		logBuffer.append("\n");
		logBuffer.append("Time Taken (in secs)  : ").append((endTime-startTime)/1000);
		logBuffer.append("\n");
		logBuffer.append("No of pages : ").append(getNumberOfPages());
		logBuffer.append("\n");
		logBuffer.append("Report Type: ").append(getReportType());
		logBuffer.append("\n");
		logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
		logger.log(Level.INFO, "Report :: Report Details are {0}", logBuffer);
		String log_query = reportUtil.replaceEncryptionMethods(report_query);
		logger.log(Level.FINE, "Report :: Report Query: {0}", log_query);
		try {
			ServiceDeskUtil.getInstance().populateSystemLog("Reports","",reportUtil.getTrimmedLogMessage(logBuffer),"",2,4);
		} catch (Exception e) {
			logger.log(Level.INFO, "Report :: Exception occurred on populating System logs");
		}
        	return byteArrayOutputStream;
    }
    
    public ByteArrayOutputStream generateTabularReportPreview(Properties prop) throws Exception
    {
    	// Preview without a request, so no chart image or print-preview context is added.
    	return generateTabularReportPreview(prop, null);
    }


        /**
         * Re-fills and exports the tabular report compiled by generateReport, using the parameters
         * stored under "_previewmap". The Excel_ design is chosen for XLS and XLSX when
         * remove-date-personalization is on. The literal text "null" for reportId counts as no id
         * and selects temp.jasper. Missing parameters raise "Unable to generate preview".
         */
        public ByteArrayOutputStream generateTabularReportPreview(Properties prop, HttpServletRequest req)
            throws Exception
    {
        CustomReportContext reportContext = null;
        String module = "";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ReportUtil reportUtil = ReportUtil.getInstance();
        String fileType = prop.getProperty("report_type");
        try {
            ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
            String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
            String reportId = prop.getProperty("reportId");
            if (new File(jasper_file + File.separator + userId).isDirectory() == false) {
                new File(jasper_file + File.separator + userId).mkdirs();
            }
            boolean removeExcelDatePersonalization = ReportUtil.getInstance().isRemoveExcelDatePersonalization();
            boolean isExcelExport = fileType.equalsIgnoreCase("XLS") || fileType.equalsIgnoreCase("XLSX");
            if (reportId != null && !"null".equals(reportId)) {
                if (isExcelExport && removeExcelDatePersonalization) {
                    jasper_file = jasper_file + File.separator + userId + File.separator + "Excel_" + reportId + ".jasper";
                } else {
                    jasper_file = jasper_file + File.separator + userId + File.separator + reportId + ".jasper";
                }
            } else {
                if (isExcelExport && removeExcelDatePersonalization) {
                    jasper_file = jasper_file + File.separator + userId + File.separator + "Excel_temp.jasper";
                } else {
                    jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
                }
            }
            HashMap map = (HashMap) reportUtil.getUserReportProperties(userId + "_previewmap");

            if (map == null) {
                throw new Exception("Unable to generate preview");
            }
            // Only maps that already carry a graph entry, from a report with a chart, get the
            // image, and only when a request is present and the format is not CSV. Print previews
            // also get a report context with isReportGeneration.
            if (map.get("graph") != null) {
                if (req != null && !"CSV".equals(fileType)) {
                    module = req.getParameter("module");
                    if ("print_preview".equals(module)) {

                        map.put("graph", reportUtil.exportChart(new JSONObject((String) reportUtil.getUserReportProperties("generatedGraph_" + userId))));
                        reportContext = new CustomReportContext();
                        reportContext.setParameterValue("isReportGeneration", Boolean.valueOf(true));
                    } else {
                        map.put("graph", reportUtil.exportChart(new JSONObject((String) reportUtil.getUserReportProperties("generatedGraph_" + userId))));
                    }
                }
            }

            map.put("REMOVE_PAGE_FOOTER", "true");
            // Pagination is kept only for PDF.
            map.put("IS_IGNORE_PAGINATION", !"PDF".equals(fileType));
            JRVirtualizer virtualizer = null;
            try {
                virtualizer = getVirtualizer();
                map.put("REPORT_VIRTUALIZER", virtualizer);
                JasperPrint print = null;
                Connection conn = null;
                try {
                    conn = DBUtilities.getInstance().getConnection("Tabular report preview");
                    JasperReport jasperReport = ReportUtil.getObject().getJasperReport(jasper_file);
                    print = JasperFillManager.fillReport(jasperReport, map, conn);
                    // In that mode the report is filled a second time, with the custom data source
                    // when one exists, and the first result is replaced.
                    if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
                        Long reportIdL = null;
                        if (reportId != null) {
                            try {
                                reportIdL = Long.parseLong(reportId);
                            } catch (Exception ex) {
                                logger.log(Level.INFO, "Tabular Report :: Report Id ({0}) is non numeric", reportId);
                            }
                        }
                        reportIdL = getReportId(reportIdL, getModuleID());
                        JRDataSource dsource = reportUtil.getCustomDataSource(reportIdL, 0L, map);
                        setDataSources(map, getSubReportIds(), getModuleID());
                        if (dsource == null) {
                            print = JasperFillManager.fillReport(jasperReport, map, conn);
                        } else {
                            print = JasperFillManager.fillReport(jasperReport, map, dsource);
                        }
                    }
                } finally {
                    DBUtilities.closeQuietly(conn);
                }
                if ((print != null) && (print.getPages().size() > 0)) {
                    String report_type = prop.getProperty("report_type");
                    Exporter exporter = reportUtil.getReportExporter(report_type, byteArrayOutputStream, print);
                    if ((reportUtil.getReportSettingVariables().get("removeTitle").toString().contains(report_type.toLowerCase() + ","))
                            && prop.getProperty("module") == null) {
                        exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
                    }
                    // reportContext is still null unless this is a print preview of a report with
                    // a chart.
                    exporter.setReportContext(reportContext);
                    // The export runs through ReportStabilityUtil rather than directly on the
                    // exporter.
                    ReportStabilityUtil.getInstance().exportReport(userId, exporter);
                }
            } catch (Exception e) {
                throw e;
            } finally {
                if (virtualizer != null) {
                    virtualizer.cleanup();
                    map.remove("REPORT_VIRTUALIZER");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            ReportStabilityUtil.getInstance().endReportOperation(userId);
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        return byteArrayOutputStream;
    }
        
	/**
	 * Writes a predefined range into a chart query that still holds JasperReports parameter
	 * tokens. Every {, } and $ becomes _, so $P{fromdate} turns into _P_fromdate_, which is
	 * replaced with the range start (ht[0]), and _P_todate_ with the end (ht[1]). For example, "d
	 * >= $P{fromdate}" with a start of 123 becomes "d >= 123". Any other {, } or $ in the query
	 * also becomes _.
	 */
	private String replaceDate(String chartQuery, ArrayList ht) {
		
		chartQuery = chartQuery.replace('{', '_');
		chartQuery = chartQuery.replace('}', '_');
		chartQuery = chartQuery.replace('$', '_');
		
		chartQuery = chartQuery.replaceAll("_P_fromdate_", ht.get(0).toString());
		chartQuery = chartQuery.replaceAll("_P_todate_", ht.get(1).toString());
		
		return chartQuery;

	}
	/**
	 * Exports one HTML page of the print that an earlier generate call stored for this user.
	 * PAGE_INDEX picks the page, 1 by default; with EXPORT_ALL_PAGES set no page configuration is
	 * applied here. The thread virtualizer is installed before the restore so virtualized pages of
	 * the stored print can be read back, and it is cleared afterwards.
	 */
	public ByteArrayOutputStream getPage(HttpServletRequest req,Properties prop) throws Exception{

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		JRVirtualizer virtualizer = null;
		try{
			ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
			virtualizer = getVirtualizer();
			JRVirtualizationHelper.setThreadVirtualizer( virtualizer );
			JasperPrint print  = ReportUtil.getInstance().restoreJasperPrintObjectFromFile(userId);
			if( print == null ){
				throw new Exception( "Unable to generate html file!!!");
			}
			noOfPages = print.getPages().size();
			// Chart JSON goes to the request only when the stored print says it had a chart and
			// the JSON is still in the store.
			if(print.getProperty("graph_data") != null && ReportUtil.getInstance().getUserReportProperties(userId + "_graph_data") != null){
				req.setAttribute("graph_data",(JSONObject)ReportUtil.getInstance().getUserReportProperties(userId + "_graph_data") );
			}

			Exporter exporter = ReportUtil.getInstance().getReportExporter("HTML", byteArrayOutputStream, print);

			int page_index = 1;
			if( prop.getProperty("EXPORT_ALL_PAGES") == null ){				
				if( prop.getProperty("PAGE_INDEX") != null ){
					page_index = Integer.parseInt( prop.getProperty("PAGE_INDEX") );
				}
				if( noOfPages > 0 ){
					exporter.setConfiguration(ReportUtil.getObject().getHtmlPageReportConfiguration(page_index));
				}
			}
			CustomReportContext reportContext = new CustomReportContext();
			reportContext.setParameterValue("isReportGeneration", true);
			exporter.setReportContext(reportContext);
			ReportStabilityUtil.getInstance().exportReport(userId, exporter);

		}finally{
			if( virtualizer != null ){
				virtualizer.cleanup();
                                JRVirtualizationHelper.clearThreadVirtualizer();
			}
			ReportStabilityUtil.getInstance().endReportOperation(userId);
			IOUtils.closeQuietly(byteArrayOutputStream);
		}
		return byteArrayOutputStream;
	}
	
	/**
	 * Exports the stored print for this user in another format. The stored chart JSON, when
	 * present and non-empty, is exported as an image and set as the print's graph property before
	 * export. The header-less configuration is used whenever the format is listed in removeTitle.
	 * A missing print fails before the stability operation starts.
	 */
	public ByteArrayOutputStream export( String exportFileType ) throws Exception{

		JasperPrint print  = ReportUtil.getInstance().restoreJasperPrintObjectFromFile(userId);
		if( print == null ){
			throw new Exception( "Unable to generate html file!!!");
		}
		JRVirtualizer virtualizer = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try{
			ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
			virtualizer = getVirtualizer();
			JRVirtualizationHelper.setThreadVirtualizer( virtualizer );
			Exporter exporter = ReportUtil.getInstance().getReportExporter(exportFileType, byteArrayOutputStream, print );
			Object graph = ReportUtil.getInstance().getUserReportProperties("generatedGraph_"+userId);
			if(graph != null && !graph.toString().isEmpty()){
				JSONObject graph_dt = new JSONObject((String) ReportUtil.getInstance().getUserReportProperties("generatedGraph_"+userId) );
				print.setProperty("graph", ReportUtil.getInstance().exportChart(graph_dt));
			}
			if( ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(exportFileType.toLowerCase() + ",")){
				exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(exportFileType));
			}
			ReportStabilityUtil.getInstance().exportReport(userId, exporter);

		}finally{
			if( virtualizer != null ){
				virtualizer.cleanup();
                JRVirtualizationHelper.clearThreadVirtualizer();
			}
			ReportStabilityUtil.getInstance().endReportOperation(userId);
			IOUtils.closeQuietly(byteArrayOutputStream);
		}
		return byteArrayOutputStream;
	}
	
	/**
	 * Returns the saved CHART_QUERY of a report. It throws "Query not found !!!" when the table
	 * comes back without a row, and returns null when the result has no CustomReportQuery table at
	 * all.
	 */
	private String getChartQuery( Long reportId) throws Exception{

		String query = null;
		SelectQueryImpl sql = new SelectQueryImpl( new Table("CustomReportQuery"));
		sql.addSelectColumn( new Column("CustomReportQuery","REPORTID"));
		sql.addSelectColumn( new Column("CustomReportQuery","CHART_QUERY"));
		Column column1 = new Column("CustomReportQuery","REPORTID");
		Criteria cri = new Criteria(column1,reportId,0);
		sql.setCriteria(cri);

		DataObject dObject = ResourcesUtil.getInstance().get(sql);

		if( dObject.containsTable("CustomReportQuery")){
			
			Iterator it = dObject.getRows("CustomReportQuery");
			if( !it.hasNext()){
				throw new Exception( "Query not found !!!");
			}
			Row userRow = (Row)it.next();
			query = (String)userRow.get("CHART_QUERY");

		}
		return query; 
	}
	
	/**
	 * Builds the main SQL of a summary report: every main column of the module plus the criteria
	 * and date filter columns, joined as the column parser dictates and grouped by the module's
	 * parameter column. Without aliases each column is wrapped in MAX() but keeps its name and
	 * display-name alias, so the grouped query can still select columns it does not group by.
	 * Custom criteria from the join rows are appended, and "BINARY " is removed.
	 */
	private String getSummaryMainQuery(Locale locale,boolean useAlias)
			throws Exception {

		String query = null;
		Long module_id = getModuleID();
		if (module_id == null) {
			throw new Exception("No module selected !!!");
		}

		Long dateFilterColumn = getDateFilterColumn();
		String preDateFilterType = getPreDateFilterType();

		ArrayList columnIds = ReportUtil.getInstance().getMainReportColumnIds(
				module_id, false);

		ArrayList cri_ids = getCriteriaColumnIds();
		columnIds = append(columnIds, cri_ids);
		ArrayList dateCriteriaList = new ArrayList();

		if (dateFilterColumn != null) {

			// Predefined bounds become yyyy-MM-dd text through SimpleDateFormat in the server's
			// default time zone; getQuery does the same step in the user's time zone.
			if ("predefined".equals(preDateFilterType)) {
				String filter_type = ReportUtil.getInstance()
						.getDateFilterTypeName(
								Integer.parseInt(getDateFilterType()));
				filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
				ArrayList ht = ReportUtil.getInstance().getFromToDate(
						filter_type);

				CriteriaDetails cds1 = new CriteriaDetails();
				cds1.columnID = dateFilterColumn;
				// Criteria id 25 is named "greater or equal" and 24 "less or equal"; getCriteria
				// turns them into the two date bounds.
				cds1.criteriaID = "25";
				cds1.criteriaName = "greater or equal";
				cds1.value = new SimpleDateFormat("yyyy-MM-dd")
						.format(new Date(new Long(ht.get(0).toString())));
				cds1.matchType = "and";
				dateCriteriaList.add(cds1);

				CriteriaDetails cds2 = new CriteriaDetails();
				cds2.columnID = dateFilterColumn;
				cds2.criteriaID = "24";
				cds2.criteriaName = "less or equal";
				cds2.value = new SimpleDateFormat("yyyy-MM-dd")
						.format(new Date(new Long(ht.get(1).toString())));
				cds2.matchType = "and";
				dateCriteriaList.add(cds2);

			} else {

				CriteriaDetails cds1 = new CriteriaDetails();
				cds1.columnID = dateFilterColumn;
				cds1.criteriaID = "25";
				cds1.criteriaName = "greater or equal";
				cds1.value = ReportUtil.getInstance().getDateLongValue(
						getPreFromDate());
				cds1.matchType = "and";
				dateCriteriaList.add(cds1);

				CriteriaDetails cds2 = new CriteriaDetails();
				cds2.columnID = dateFilterColumn;
				cds2.criteriaID = "24";
				cds2.criteriaName = "less or equal";
				cds2.value = ReportUtil.getInstance().getDateLongValue(
						getPreToDate(), "DayEnd");
				cds2.matchType = "and";
				dateCriteriaList.add(cds2);
			}
		}

		if (dateFilterColumn != null && !columnIds.contains(dateFilterColumn)) {
			columnIds.add(dateFilterColumn);
		}

		Vector joinTables = new CustomReportDBParser().getJoinTables(module_id,
				columnIds);

		// ==============================================>Table Information
		Row td = (Row) joinTables.get(0);
		Table base_table = new Table(td.get("TABLE_NAME").toString(),
				td.get("TABLE_ALIAS").toString());

		SelectQueryImpl sql = new SelectQueryImpl(base_table);

		// ==============================================>Join
		int len = joinTables.size();
		Join join1 = null;
		for (int j = 1; j < len; j++) {
			join1 = getJoin(joinTables, j);
			if (join1 != null) {
				sql.addJoin(join1);
			}
		}

		// ==============================================>Criterias
		ArrayList criteriaDetails = getCriteriaDetails();
		Criteria cri = null;

		// With a date filter, setCriteria builds both the report criteria and the date bounds;
		// only without one is setCriteria1 used for the report criteria alone.
		if (dateCriteriaList != null && dateCriteriaList.size() > 0) {
			cri = setCriteria(module_id, locale, dateCriteriaList, false,
					false, true);
			sql.setCriteria(cri);
		} else if (criteriaDetails != null && criteriaDetails.size() > 0) {
			cri = setCriteria1(module_id, locale, cri_ids);
			sql.setCriteria(cri);
		}

		HashMap ct = ReportUtil.getInstance().getSummaryColumnTableDetails(
				columnIds, module_id, locale);
		TableColumn tc = null;
		len = columnIds.size();

		HashMap hpid = getParamHeaderColumnID();
		String param_id = (String) hpid.get("PARAM_COLUMN");
		ReportUtil.getInstance().getActiveDBServer();

		// Columns without table details are skipped, so an id not known to the module adds nothing
		// to the select list.
		for (int j = 0; j < len; j++) {
			tc = (TableColumn) ct.get(new Long(columnIds.get(j).toString()));
			if (tc != null) {
				if (useAlias) {
					sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName,
							tc.columnAlias));
                                }else{
                                    Column cc = new Column(tc.tableAlias, tc.columnName, tc.displayName);
					cc= cc.maximum();
					cc.setColumnName(tc.columnName);
					cc.setColumnAlias(tc.displayName);
                                    sql.addSelectColumn(cc);
                                }
			}
		}

		// The parameter column is the single GROUP BY column, which gives one summary row per
		// parameter value.
		if (param_id != null) {
			tc = (TableColumn) ct.get(new Long(param_id));
			if (tc != null) {

				List list = new ArrayList(1);
				list.add(new Column(tc.tableAlias, tc.columnName));
				GroupByClause gbc = new GroupByClause(list);
				sql.setGroupByClause(gbc);
			}
		}

		alterCustomReportSQL(sql, userId);

		query = RelationalAPI.getInstance().getSelectSQL(sql);

		// ==============================================>Custom criteria
		String customCriteria = null;
		len = joinTables.size();
		// The CUSTOM_CRITERIA fragments of all join rows are concatenated in join order and added
		// to the rendered SQL by appendQuery.
		for (int i = 0; i < len; i++) {
			td = (Row) joinTables.get(i);
			if (td.get("CUSTOM_CRITERIA") != null) {
				if (customCriteria == null) {
					customCriteria = (String) td.get("CUSTOM_CRITERIA");
				} else {
					customCriteria += (String) td.get("CUSTOM_CRITERIA");
				}
			}
		}

		if (customCriteria != null) {
			query = appendQuery(query, customCriteria);
		}
                query = query.replaceAll("BINARY ", "");
		return query;
	}
        
	/**
	 * Builds one SQL string per sub-report, keyed by sub-report id, each selecting that
	 * sub-report's columns over its own joins. Sub-reports without columns are skipped. Report
	 * criteria apply only when they use columns of this sub-report, chosen by getCriteriaIds and
	 * combined by setCriteria1. No sub-report ids at all raises "No sub module selected !!!".
	 */
	private Hashtable getSummarySubQuery(Locale locale,boolean useAlias) throws Exception{

		Hashtable qry = new Hashtable();
		Long module_id = getModuleID();
		if( module_id == null ){
			throw new Exception("No module selected !!!");
		}
		Long subreportIds[] = getSubReportIds();
		if( subreportIds != null ){
			int size = subreportIds.length;
			ArrayList columnIds = null;
			int len = 0;	
			Join join1 = null;
			SelectQueryImpl sql = null;
			HashMap ct = null;
			for (int i = 0; i < size; i++) {
				columnIds = ReportUtil.getInstance().getSubReportColumnIds(subreportIds[i]);
				if (columnIds == null || columnIds.size() == 0) {
                    continue;
                }
				Vector joinTables = new CustomReportDBParser().getJoinTables(module_id,columnIds);
				
				//==============================================>Table Information
				Row td = (Row) joinTables.get(0);
				Table base_table = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
				sql = new SelectQueryImpl(base_table);
				
				//==============================================>Join
				len = joinTables.size();
				for (int j = 1; j < len; j++) {
					join1 = getJoin(joinTables, j);
					if (join1 != null) {
                        sql.addJoin(join1);
                    }
				}
				//==============================================>Criterias
				ArrayList criteriaDetails = getCriteriaDetails();
				if(criteriaDetails != null && criteriaDetails.size()>0){
					ArrayList crid =getCriteriaIds( columnIds );
					if( crid.size() > 0 ){
						sql.setCriteria(setCriteria1(module_id, locale ,crid ));
					}
				}

				ct = ReportUtil.getInstance().getColumnTableDetails(module_id, columnIds,locale);
				TableColumn tc = null;
				len = columnIds.size();
				for(int j=0;j<len;j++){
					tc = (TableColumn)ct.get(new Long(columnIds.get(j).toString()));
					if( tc != null){
	                    if (useAlias) {
	                        sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.columnAlias));
	                    } else {
	                        sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
	                    }
					}
				}
                // Under an MSP license a subclass can fill template variables before the SQL is
                // rendered.
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    sql =replaceValueForTemplateVariables(sql, getUserId());
                }
                qry.put( subreportIds[i], RelationalAPI.getInstance().getSelectSQL(sql));
			}
		}else{
			throw new Exception("No sub module selected !!!");
		}
		return qry;
	}
	
	public void setRetainDateFormat(boolean retainDateFormat){
		this.retainDateFormat = retainDateFormat;
		
	}

	/**
	 * Returns the criteria column ids that are among columnIds, in criteria order with duplicates
	 * kept. The caller checks that criteria exist before calling.
	 */
	private ArrayList getCriteriaIds( ArrayList columnIds ) throws Exception{
	
		ArrayList v = new ArrayList();
		ArrayList criteriaDetails = getCriteriaDetails();
		
		int size = criteriaDetails.size();
		CriteriaDetails crid = null;
		for (int i = 0; i < size; i++) {
			
			crid = (CriteriaDetails) criteriaDetails.get(i);
			if(crid!= null && columnIds.contains(crid.columnID) ){
				v.add( crid.columnID );
			}
		}

		return v;
	}
	
	/**
	 * Report SQL with no API handling, old custom view or query editor, and with isReport false.
	 */
	public Hashtable getQuery(Locale locale,boolean isCustomView) throws Exception{
		
		return getQuery(locale,isCustomView,false,false,false,false);
	}
	
	public Hashtable getQuery(Locale locale,boolean isCustomView, boolean isFromAPI) throws Exception{
		return getQuery(locale,isCustomView,isFromAPI,false,false,false);
		
	}
	
	public Hashtable getQuery(Locale locale,boolean isCustomView,boolean isFromAPI,boolean isOldCustomView,boolean openWithQueryEditor) throws Exception{
		return getQuery(locale, isCustomView, isFromAPI, isOldCustomView, openWithQueryEditor,false);
	}


/**
 * Builds the report SQL, the SQL shown to the user, the chart SQL and the query object from the
 * stored settings. It returns them in a Hashtable under report_query, showQuerySQL_query,
 * chart_query (only when a chart is configured), select_query_object and, for API calls, the
 * multivalue_* and multicolumn_details entries. disp_cols collects every column the joins must
 * reach (displayed, grouped, filtered, charted, linked and sorted), while only display and href
 * columns are selected. isCustomView drops the date filter and chart parts and uses column
 * aliases, and isReport changes the empty-value word in criteria from none to null.
 */
public Hashtable getQuery(Locale locale, boolean isCustomView, boolean isFromAPI, boolean isOldCustomView, boolean openWithQueryEditor, boolean isReport) throws Exception {
  ReportUtil reportUtil = ReportUtil.getInstance();
  System.currentTimeMillis();
  Hashtable qry = new Hashtable(2);
  Long module_id = getModuleID();
  String reportType = getReportType();
  if (module_id==null) {
          throw new Exception("No module selected !!!");
  }
  Long[] display_cols = reportUtil.convertToLongArray(getDisplayColumnList());
  Long matrixGroup1 = getMatrixGroup1();
  Long matrixGroup2 = getMatrixGroup2();
  Long matrixGroup3 = getMatrixGroup3();
  Long matrixGroup4 = getMatrixGroup4();
  Long matrixGroup5 = getMatrixGroup5();
  Long matrixCountColumn = getMatrixCountColumn();
  Long matrixGroupColumn1 = getMatrixGroupColumn1();
  Long matrixGroupColumn2 = getMatrixGroupColumn2();
  Long matrixGroupColumn3 = getMatrixGroupColumn3();
  Long matrixGroupColumn4 = getMatrixGroupColumn4();
  Long matrixGroupColumn5 = getMatrixGroupColumn5();
  // No display columns means a matrix report, whose columns are gathered into display_cols here.
  // The shifts below change local copies only, not the stored settings.
  if (display_cols==null) {
          if (matrixGroup1!=null && "advanced".equals(getMatrixReportType())) {
                  // Shift the matrix columns when the optional ones are not chosen
                  if (matrixCountColumn==null && matrixGroupColumn1==null) {
                          // Example for this first case: groups A, B, C with no count and no
                          // column group give rows A, count B and column group C, with groups 2
                          // and 3 set to -1.
                          matrixCountColumn = matrixGroup2;
                          matrixGroupColumn1 = matrixGroup3;
                          matrixGroup2 = new Long(-1L);
                          matrixGroup3 = new Long(-1L);
                  }
                  else if (matrixGroupColumn1==null) {
                          // Second case: groups A, B, C with count X and no column group give
                          // column group X, count C and row groups A, -1, B.
                          matrixGroupColumn1 = matrixCountColumn;
                          matrixCountColumn = matrixGroup3;
                          matrixGroup3 = matrixGroup2;
                          matrixGroup2 = new Long(-1L);
                  }
                  // Fixed slots: 0 to 4 are row groups, 5 the count column, 6 to 10 the column
                  // groups.
                  display_cols = new Long[11];
                  display_cols[0] = matrixGroup1;
                  display_cols[1] = matrixGroup2;
                  display_cols[2] = matrixGroup3;
                  display_cols[3] = matrixGroup4;
                  display_cols[4] = matrixGroup5;
                  display_cols[5] = matrixCountColumn;
                  display_cols[6] = matrixGroupColumn1;
                  display_cols[7] = matrixGroupColumn2;
                  display_cols[8] = matrixGroupColumn3;
                  display_cols[9] = matrixGroupColumn4;
                  display_cols[10] = matrixGroupColumn5;
          }
          else {
                  // Simple matrix: top, left and summary column, in that order.
                  display_cols = new Long[3];
                  display_cols[0] = getSimpleTopColumn();
                  display_cols[1] = getSimpleLeftColumn();
                  display_cols[2] = getSimpleMatrixCountColumn();
                  // When no distinct summary column is chosen the left column would be summarised,
                  // so its type is checked and a string column raises ReportException 70005.
                  if (display_cols[1]!=null && (display_cols[2]==null || display_cols[1]==display_cols[2])) {
                          HashMap colDetails = reportUtil.getColumnDetails(new Long(module_id.longValue()), locale);
                          ColumnData summary_col = (ColumnData)colDetails.get(display_cols[1]);
                          // A string column cannot be summarised
                          if (summary_col.DATA_TYPE.equalsIgnoreCase("java.lang.String")) {
                                  ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(locale);
                                  throw new ReportException(bnd.getString("sdp.report.summary.column.string"), 70005L);
                          }
                  }
          }
  }
APIReportUtil apiReportUtil = APIReportUtil.getInstance();
ArrayList disp_cols = apiReportUtil.convertToArrayList(display_cols, false);
Long tabular_group_column = getTabularGroupColumn();
// The tabular group column is joined even when it is not displayed.
if (tabular_group_column!=null && !(new Long(-1L).equals(tabular_group_column))) {
  if (!disp_cols.contains(tabular_group_column)) {
          disp_cols.add(tabular_group_column);
  }
}
	//Adding Group by Columns for metrics report to disp_cols
	ArrayList metricGroupColumns = getMetricsGroupColumns();
	for (int i = 0; i < metricGroupColumns.size(); i++) {
			// -1 placeholders from the padding are skipped.
			if (metricGroupColumns.get(i) != null && !(new Long(-1L).equals(metricGroupColumns.get(i)))) {
				if (!disp_cols.contains(metricGroupColumns.get(i))) {
						disp_cols.add((Long) metricGroupColumns.get(i));
					}
				}
		}
Long dateFilterColumn = getDateFilterColumn();
String preDateFilterType = getPreDateFilterType();
ArrayList dateCriteriaList = null;
// Date bounds go into dateCriteriaList, which setCriteria ANDs with the report criteria; custom
// views get no date filter.
if (dateFilterColumn!=null && !isCustomView){
    dateCriteriaList = new ArrayList();
    if ("predefined".equals(preDateFilterType)) {
            String filter_type = reportUtil.getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
            filter_type= filter_type.toLowerCase().replaceAll(" ","_");
            ArrayList ht = reportUtil.getFromToDate(filter_type);
            CriteriaDetails cds1 = new CriteriaDetails();
            cds1.columnID = dateFilterColumn;
            cds1.criteriaID = "25";
            cds1.criteriaName = "greater or equal";
            // Converting the range boundaries to the user's time zone
            cds1.value = TimeZoneUtil.getDatePersonalized(Long.parseLong(ht.get(0).toString()),"yyyy-MM-dd", userId);
            cds1.matchType = "and";
            dateCriteriaList.add(cds1);
            CriteriaDetails cds2 = new CriteriaDetails();
            cds2.columnID = dateFilterColumn;
            cds2.criteriaID = "24";
            cds2.criteriaName = "less or equal";
            cds2.value = TimeZoneUtil.getDatePersonalized(Long.parseLong(ht.get(1).toString()),"yyyy-MM-dd", userId);
            cds2.matchType = "and";
            dateCriteriaList.add(cds2);
    } else {
            CriteriaDetails cds1 = new CriteriaDetails();
            cds1.columnID = dateFilterColumn;
            cds1.criteriaID = "25";
            cds1.criteriaName = "greater or equal";
            // Custom bounds are long values from getDateLongValue rather than formatted dates.
            cds1.value = reportUtil.getDateLongValue(getPreFromDate());
            cds1.matchType = "and";
            // A null or empty value means that bound was not given, so either end of the custom
            // range may be left open.
            if (cds1.value != null && !cds1.value.equals("")) {
                    dateCriteriaList.add(cds1);
            }
            CriteriaDetails cds2 = new CriteriaDetails();
            cds2.columnID = dateFilterColumn;
            cds2.criteriaID = "24";
            cds2.criteriaName = "less or equal";
			cds2.value = reportUtil.getDateLongValue(getPreToDate(), "DayEnd");
			
            cds2.matchType = "and";
            if (cds2.value != null && !cds2.value.equals("")) {
                    dateCriteriaList.add(cds2);
            }
    }
}
ArrayList criteriaDetails = getCriteriaDetails();
  ArrayList joinRequireSMList = new ArrayList();
  // Criteria columns must be reachable through joins, so they are added to disp_cols. For API
  // calls the submodules of those columns are collected as well.
  if (criteriaDetails!=null && criteriaDetails.size()>0){
	  ArrayList criteriaColumnIds = getCriteriaColumnIds();
	  if(isFromAPI){
		  DataObject dObject = reportUtil.getAllReportColumnDetails(module_id);
		  Criteria requireJoincr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), criteriaColumnIds.toArray(), 8);
		  Iterator smListItr = dObject.getRows("ReportColumnDetails", requireJoincr);
		  while(smListItr.hasNext()){
		  	Row rcd = (Row) smListItr.next();
			  joinRequireSMList.add((Long) rcd.get("SUBMODULE_ID"));
		  }
	  }
  disp_cols = append(disp_cols,criteriaColumnIds);
  }
  if (dateFilterColumn!=null && !disp_cols.contains(dateFilterColumn)){
      disp_cols.add(dateFilterColumn);
  }
HashMap chartProperties = getChartProperties();
  // Chart columns are joined too, so the chart query cloned from sql can select them.
  if (chartProperties!=null && chartProperties.size()>0 && !isCustomView) {
          long chartType = Long.parseLong(chartProperties.get("chartType").toString());
          if (reportUtil.isSingleSeriesChart(chartType)){
                  Long column = (Long)chartProperties.get("group_column");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("data_column");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
          }
   else if (reportUtil.isBarChartFamily(chartType)){
                  Long column = (Long)chartProperties.get("barXGroup1");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("barXGroup2");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("barYCountColumn");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
          }
   else if (reportUtil.isMultiSeriesChart(chartType)){
                  Long column = (Long)chartProperties.get("lineXDate");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("lineXGroup");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
          }
   else if (reportUtil.isTimeSeriesChart(chartType)) {
                  Long column = (Long)chartProperties.get("timeXDate");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("timeXGroup");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("timeYCountColumn");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
          }
   else if (reportUtil.isAreaChart(chartType)) {
                  Long column = (Long)chartProperties.get("areaXDate");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("areaXGroup");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
          }
      }
      // Check and add the href Columns to the select query
      hrefids = ReportUtil.getInstance().getHrefColumnIDs(disp_cols,module_id);
      // hrefids now holds the link columns ReportUtil found for the collected columns, and those
      // are joined as well.
      if(hrefids.size() > 0)
      {
        disp_cols = append(disp_cols, hrefids);
      }

      // Adding the ordering columns
 int size=0;
        ArrayList sortCols=getTabularOrder();
        size=(sortCols!=null)?sortCols.size():0;
     // Sort columns are joined, and for API calls their submodules are collected. The -1 padding
     // from getTabularOrder is part of this list and is added like any other id.
     if (size>0) {
       if(isFromAPI){
			Long[] apiSortCols = new Long[size];
			int index = 0;
			for(Object sortCol : sortCols){
				apiSortCols[index++] = Long.parseLong(((OrderDetails) sortCol).getColumnId().toString());
			}
			DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(module_id);
			Criteria requireJoincr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), apiSortCols, 8);
			Iterator smListItr = dObject.getRows("ReportColumnDetails", requireJoincr);
			  while(smListItr.hasNext()){
				Row rcd = (Row) smListItr.next();
				joinRequireSMList.add((Long) rcd.get("SUBMODULE_ID"));
			}
		}
          for(int i=0;i<size;i++) {
                  if(!(disp_cols.contains(((OrderDetails)sortCols.get(i)).getColumnId()))) {
                          disp_cols.add(Long.valueOf(Long.parseLong(((OrderDetails)sortCols.get(i)).getColumnId().toString())));
                  }
          }
  }

	Long statusColumnId = null;
	DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(module_id);

	// Metrics reports need the request status column; its id is kept for the completed-request
	// filter added after the joins.
	if (reportType.equals("Request Metrics Report")) {
		statusColumnId = addParentColumnID(dObject, disp_cols, "STATUSNAME", "sdp.reportcols.mod1.requeststatus");
	}
	ArrayList<Long> dispColsCloned = (ArrayList<Long>) disp_cols.clone();

	// Iterates a copy because addParentColumnID may append to disp_cols during the loop. Derived
	// columns such as reporting-to, department head and the changed-by columns need their parent
	// name column joined too, for example the requester's FIRST_NAME.
	for (Long col : dispColsCloned) {
		Criteria colIDCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), col, 0);
		Row colRow = dObject.getRow("ReportColumnDetails", colIDCriteria);
		if (colRow != null) {
			String dispName = (String) colRow.get("DISPLAY_NAME");
			if ("request.requester.reporting.to".equals(dispName) || "request.requester.department.head".equals(dispName)) {
				addParentColumnID(dObject, disp_cols, "FIRST_NAME", "request.requester");
			}
			else if ("status.changed.by".equals(dispName)) {
				addParentColumnID(dObject, disp_cols, "STATUSNAME", "assessment.status.name");
			}
			else if ("technician.changed.by".equals(dispName)) {
				addParentColumnID(dObject, disp_cols, "FIRST_NAME", "assessment.technician.name");
			}
			else if ("group.changed.by".equals(dispName)) {
				addParentColumnID(dObject, disp_cols, "QUEUENAME", "assessment.group.name");
			}
		}
	}

  // The parser returns join rows in order: the first row is the base table, and each later row is
  // one join whose CRITERIA holds alias.column=alias.column.
  Vector joinTables = new CustomReportDBParser().getJoinTables(module_id, disp_cols);
  String dbserver=ReportUtil.getInstance().getActiveDBServer();
  Row td=(Row)joinTables.get(0);
  Table base_table= new Table(td.get("TABLE_NAME").toString(),td.get("TABLE_ALIAS").toString());
  SelectQueryImpl sql=new SelectQueryImpl(base_table);
  int len=joinTables.size();
  for (int i=1;i<len;i++){
          Row joinRow=(Row)joinTables.get(i);
          Table joinTable=Table.getTable(joinRow.getString("TABLE_NAME"),joinRow.getString("TABLE_ALIAS"));
          Join join1 = getJoin(joinTables, i);
          // A join whose table is already in the query's table list is skipped, so a table reached
          // twice is joined once.
          if ((join1 != null) && !(sql.getTableList().contains(joinTable))) {
			  sql.addJoin(join1);
          }
  }
  Criteria cri=setCriteria(module_id, locale, dateCriteriaList, isCustomView, isOldCustomView, isReport);

  // A base CRITERIA other than NIL is parsed into a Criteria. Its value is read as an entity id
  // and widened into an IN list of that entity and its child modules, which is then ANDed in front
  // of the report criteria.
  if (td.get("CRITERIA")!=null && !td.get("CRITERIA").toString().equals("NIL")) {
	Criteria baseCrit = new Criteria(td.get("CRITERIA").toString());
	// Include the child modules of the base entity
	Long entityID = Long.parseLong(baseCrit.getValue().toString());
	if (entityID != null) {
		ArrayList<Long> childList = CustomModuleUtil.getChildModules(entityID);
		childList.add(entityID);
		Column column = baseCrit.getColumn();
		baseCrit = new Criteria(column, (Object) (childList.toArray()), 8);
	}
	cri=baseCrit.and(cri);
  }
  sql.setCriteria(cri);

	if (reportType.equals("Request Metrics Report")) {
		// Request metrics keep only rows whose DUEBYTIME or FR_DUETIME passes the comparison with
		// 0. When the status column exists, they are also limited to rows whose status has
		// ISPENDING false.
		Criteria requestMetricsBasicCriteria = new Criteria(Column.getColumn(base_table.getTableAlias(), "DUEBYTIME"), Integer.valueOf(0), 5);
		requestMetricsBasicCriteria = requestMetricsBasicCriteria.or(new Criteria(Column.getColumn(base_table.getTableAlias(), "FR_DUETIME"), Integer.valueOf(0), 5));

		if (statusColumnId != null) {
			HashMap colDetails = ReportUtil.getInstance().getColumnTableDetails(module_id, new Long[]{statusColumnId}, locale);
			TableColumn tableInfo = (TableColumn) colDetails.get(statusColumnId);
			Criteria completedCriteria = new Criteria(Column.getColumn(tableInfo.tableAlias, "ISPENDING"), Boolean.FALSE, 0);
			requestMetricsBasicCriteria = requestMetricsBasicCriteria.and(completedCriteria);
		}

		Criteria existingCriteria = sql.getCriteria();
		existingCriteria = (existingCriteria == null) ? requestMetricsBasicCriteria : existingCriteria.and(requestMetricsBasicCriteria);
		sql.setCriteria(existingCriteria);
	}
	// Dynamic report filters
	if (!isCustomView) {
		// Custom views skip the subclass hook.
		sql = alterCustomReportSQL(sql, userId);
	}
	// The chart query is cloned here, so it shares base table, joins and criteria but none of the
	// select, sort or group columns added below.
	SelectQueryImpl sql_chart = (SelectQueryImpl)sql.clone();
	HashMap gc = null;
	// Table details are fetched for the group column followed by every sort column, with the group
	// column in the first slot.
	if ( (tabular_group_column != null && !(new Long(-1L).equals(tabular_group_column))) || (sortCols != null && sortCols.size() > 0)) {
	 size = (sortCols!=null)?sortCols.size():0;
	 if ( (tabular_group_column != null && !(new Long(-1L).equals(tabular_group_column)))) {
		 size = size+1;
	 }
	 Long[] cols = new Long[size];
	 int startIndex = 0;
	 if ( (tabular_group_column != null && !(new Long(-1L).equals(tabular_group_column))) ) {
		 cols[startIndex++] = tabular_group_column;
	 }
	 if (sortCols != null && sortCols.size()>0) {
		 for(int i=0;i< sortCols.size();i++) {
		  cols[startIndex++] = Long.parseLong(((OrderDetails)sortCols.get(i)).getColumnId().toString());
		 }
	 }
	 if (size > 0){
	   gc = ReportUtil.getInstance().getColumnTableDetails(module_id, cols, locale);
	 }

  }

  // The group column is selected and sorted first, ascending, so rows of one group stay together.
  // Custom views alias it with the column alias and reports with the display name.
  if ( (tabular_group_column != null && !(new Long(-1L).equals(tabular_group_column))) && gc!=null && gc.size()>0) {
	  TableColumn gcol=(TableColumn)gc.get(tabular_group_column);
	  Column col=new Column(gcol.tableAlias,gcol.columnName);
	  col.setColumnName(gcol.columnName);
	  if (isCustomView){
		   col.setColumnAlias(gcol.columnAlias);
	  }
	  else{
	   col.setColumnAlias(gcol.displayName);
	  }
	  sql.addSelectColumn(col);
	  col.setColumnName(gcol.columnName);
	  if (isCustomView){
	   col.setColumnAlias(gcol.columnAlias);
	  }
	  else{
	   col.setColumnAlias(gcol.displayName);
	  }
	  sql.addSortColumn(new SortColumn(col,true));
  }
  size = (sortCols!=null)?sortCols.size():0;

  // Adding the ordering columns
  if(size>0)
          {
                  TableColumn scol=null;
                  // Sort columns follow in slot order, skipping any already sorted on such as the
                  // group column. Entries with no table details are ignored.
                  for(int i=0;i<size;i++)
                  {
                  OrderDetails orderDetails=(OrderDetails)sortCols.get(i);
                  scol=(TableColumn)gc.get(Long.parseLong(orderDetails.getColumnId().toString()));
                  if(scol!=null) {
                          Column sortCol=new Column(scol.tableAlias,scol.columnName);
                          sortCol.setColumnName(scol.columnName);
                          sortCol.setTableAlias(scol.tableAlias);
                          if(!isSortColumnAlreadyAdded(sql, sortCol))
                                  sql.addSortColumn(new SortColumn( sortCol,orderDetails.isAscending().booleanValue()));
                  }
                          }
          }
  // Matrix reports are ordered ascending by their column groups, in group order.
  if (matrixGroup1!=null){
	  HashMap mdate = ReportUtil.getInstance().getColumnTableDetails(module_id, new Long[]{getMatrixGroupColumn1(), getMatrixGroupColumn2(), getMatrixGroupColumn3(), getMatrixGroupColumn4(), getMatrixGroupColumn5()}, locale);
	  if (mdate.size()>0){
	   TableColumn scol=(TableColumn)mdate.get(getMatrixGroupColumn1());
	   if(scol!=null) {
		   sql.addSortColumn(new SortColumn(new Column(scol.tableAlias,scol.columnName),true));
	   }
	   if ((getMatrixGroupColumn2() != null) && !(new Long(-1L).equals(getMatrixGroupColumn2()))){
	    TableColumn groupCol = (TableColumn)mdate.get(getMatrixGroupColumn2());
		if(groupCol != null){
	     sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias,groupCol.columnName),true));
		}
	   }
	   if ((getMatrixGroupColumn3() != null) && !(new Long(-1L).equals(getMatrixGroupColumn3()))){
	    TableColumn groupCol = (TableColumn)mdate.get(getMatrixGroupColumn3());
		if(groupCol != null){
	     sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias,groupCol.columnName),true));
		}
	   }
	   if ((getMatrixGroupColumn4() != null) && !(new Long(-1L).equals(getMatrixGroupColumn4()))){
	    TableColumn groupCol = (TableColumn)mdate.get(getMatrixGroupColumn4());
		if(groupCol != null){
	     sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias,groupCol.columnName),true));
		}
	   }
	   if ((getMatrixGroupColumn5() != null) && !(new Long(-1L).equals(getMatrixGroupColumn5()))){
	    TableColumn groupCol = (TableColumn)mdate.get(getMatrixGroupColumn5());
		if(groupCol != null){
	     sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias,groupCol.columnName),true));
		}
	   }
	  }
  }

	// Metrics group columns are selected, grouped by and sorted ascending, so the Count_, Average_
	// and percentage columns below are computed per group.
	if (metricGroupColumns != null && metricGroupColumns.size() > 0) {
		HashMap metricGroupColumnDetails = null;
		Long[] metricCols = new Long[metricGroupColumns.size()];
		int metricStartIndex = 0;
		for (int i = 0; i < metricGroupColumns.size(); i++) {
			Long groupCol = (Long) metricGroupColumns.get(i);
			if (groupCol != null && !(new Long(-1L).equals(groupCol))) {
				metricCols[metricStartIndex++] = groupCol;
			}
		}
		metricGroupColumnDetails = ReportUtil.getInstance().getColumnTableDetails(module_id, metricCols, locale);
		//Adding Group By Clause

		java.util.List groupByList = new ArrayList();
		for (int i = 0; i < metricGroupColumns.size(); i++) {
			Long groupCol = (Long) metricGroupColumns.get(i);
			if (groupCol != null && !(new Long(-1L).equals(groupCol))) {
				TableColumn tc = (TableColumn) metricGroupColumnDetails.get(groupCol);
				groupByList.add(Column.getColumn(tc.tableAlias, tc.columnName,tc.displayName));
				sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
				sql.addSortColumn(new SortColumn(new Column(tc.tableAlias, tc.columnName), true));
			}
		}
		if (groupByList.size()>0){
			GroupByClause gbc = new GroupByClause(groupByList);
			sql.setGroupByClause(gbc);
		}
	}

  // href columns come first, then display columns. concat also removes from hrefids every id that
  // is already displayed.
  Long[] tmp_cols = concat(display_cols,hrefids);
  HashMap restrictedColumnDetails = ReportUtil.getInstance().getColumnTableDetails(module_id,disp_cols, locale);
  Set<String> restrictedUserAPIKeys = com.adventnet.servicedesk.reports.utils.CustomReportUtil.getInstance().getRestrictedAPIKeys();
  // Any column whose API name starts with user. and whose remaining key is restricted (email for
  // user.email, for example) blocks the whole report. The attempt goes to the system log, and
  // SDPAPIException sdp.api.exception.unauthorized.to.view.reports with code 4002 is thrown.
  for (int i = 0; i < disp_cols.size(); i++) {
	TableColumn columnDetails = (TableColumn)restrictedColumnDetails.get((Long) disp_cols.get(i));
	if(columnDetails != null && columnDetails.apiDisplayName != null && columnDetails.apiDisplayName.startsWith("user.")) {
		String apiKeyDisplayName = columnDetails.apiDisplayName;
		apiKeyDisplayName = apiKeyDisplayName.substring(5);
		if(restrictedUserAPIKeys.contains(apiKeyDisplayName)) {
			String message = " User Id : " + MDHUsers.getInstance().getUserId() + " don't have the permission to view this report(Report Name: " + getReportName() + ") as some user restricted fields exist in this report.";
			ServiceDeskUtil.getInstance().populateSystemLog("Report", "Custom Report", message, "", 1, 5);
			logger.log(Level.SEVERE,"Report :: {0}",message);
			throw new SDPAPIException("sdp.api.exception.unauthorized.to.view.reports", 4002);
		}
    }
}
  HashMap ct = reportUtil.getColumnTableDetails(module_id,tmp_cols, locale);
  disp_cols = apiReportUtil.convertToArrayList(tmp_cols, false);
  TableColumn tc=null;
  len=disp_cols.size();
  ArrayList dateCols = null;
  Vector multiValueColumnIds = new Vector();
  Hashtable multiValueColumnHash = new Hashtable();
  Vector multiValueColumnDetails = new Vector();
  if(retainDateFormat){
          dateCols = new ArrayList();
  }

  // Select list: API calls collect columns with an API name for getAPIReportSQLDetails instead of
  // selecting them, custom views select with column aliases, and reports select with display
  // names.
  for (int i=0;i<len;i++){
          tc=(TableColumn)ct.get((Long)disp_cols.get(i));
          if (tc!=null) {
          if(isFromAPI && tc.apiDisplayName != null){
                  multiValueColumnIds.add((Long)disp_cols.get(i));
                  multiValueColumnHash.put(disp_cols.get(i).toString(),new Column(tc.tableAlias, tc.columnName).toString());
          }
          else  {
      if (isCustomView) {
        sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.columnAlias));
      } else {
      String colAlias = tc.columnAlias;
						if (reportType.equals("Request Metrics Report")) {
							// Request metrics columns are encoded by alias prefix: Count_ becomes
							// COUNT, Average_ becomes AVG, and Percentage_ or Compliance_ become a
							// percentage computed through an extra join.
							if (colAlias.startsWith("Count_")) {
								Column countColumn = Column.getColumn(tc.tableAlias, tc.columnName,tc.displayName);
								countColumn = countColumn.count();
								countColumn.setColumnAlias(tc.displayName);
								countColumn.setTableAlias(tc.tableAlias);
								sql.addSelectColumn(countColumn);
							}
							else if (colAlias.startsWith("Average_")) {
								Column countColumn = Column.getColumn(tc.tableAlias, tc.columnName,tc.displayName);
								countColumn = countColumn.average();
								countColumn.setColumnAlias(tc.displayName);
								countColumn.setTableAlias(tc.tableAlias);
								sql.addSelectColumn(countColumn);
							}
							else if (colAlias.startsWith("Percentage_") || colAlias.startsWith("Compliance_")) {
								// The table is joined again under alias columnAlias + tableAlias
								// on WORKORDERID, keeping rows whose flag is true for Percentage_
								// or false for Compliance_. The column is count(joined) × 100 /
								// count(all), and 0 when count(all) is 0; for example, 3 of 12
								// gives 300 / 12 = 25.
								String newTableAlias = tc.columnAlias + tc.tableAlias;
								Criteria joinCriteria = new Criteria(Column.getColumn(base_table.getTableAlias(), "WORKORDERID"), Column.getColumn(newTableAlias, "WORKORDERID"), 0);
								if (colAlias.startsWith("Percentage_")) {
									joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(tc.tableAlias, tc.columnName), Boolean.TRUE, 0));
								}
								else{
									joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(tc.tableAlias, tc.columnName), Boolean.FALSE, 0));
								}
								Join newJoin = new Join(base_table.getTableName(), base_table.getTableAlias(), tc.tableName, newTableAlias, joinCriteria, 1);
								sql.addJoin(newJoin);

								Column c1 = Column.createOperation(Operation.operationType.MULTIPLY,Column.getColumn(newTableAlias, tc.columnName).count(),100);
								c1.setDataType("BIGINT");
								Column c3 = Column.getColumn(tc.tableAlias, tc.columnName);
								c3=c3.count();
								c3.setDataType("BIGINT");
								Column c2 = Column.createOperation(Operation.operationType.DIVIDE,c1,c3);
								c2.setDataType("BIGINT");

								CaseExpression ce = new CaseExpression(tc.displayName);
								ce.addWhen(new Criteria(c3,Integer.valueOf(0),1),c2);
								ce.elseVal(0L);
								ce.setDataType("BIGINT");
								sql.addSelectColumn(ce);
							}
							else{
								sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
							}
						}else if("java.lang.Boolean".equals(tc.dataType)) {
						  sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
        } else {
		          sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
        }
      }
      // Date column names are collected for the longtodate wrapping applied to the finished SQL.
      if(retainDateFormat && "java.util.Date".equals(tc.dataType)){
              dateCols.add(tc.tableAlias+"."+tc.columnName);
      }
                  }
   }
  }
	 // Slot 0 holds the ids and slot 1 the id-to-column text map; getAPIReportSQLDetails reads
	 // them by position.
	 multiValueColumnDetails.add(multiValueColumnIds);
	 multiValueColumnDetails.add(multiValueColumnHash);

	  if (chartProperties!=null && chartProperties.size()>0 && !isCustomView) {
		  long chartType = Long.parseLong(chartProperties.get("chartType").toString());
		  SDResourceBundle bnd;
		  Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
		  // Empty values in chart columns are replaced by this text. It is translated if it is a
		  // resource key, loses its single quotes so it can sit in a literal, and is NA when
		  // unset.
		  String def_value = (String)fld.get("replace_null_as");
		  if (def_value==null) {
				  def_value = "NA";
		  }
		  bnd = null;
		  try {
				  bnd = new SDResourceBundle(locale);
				  def_value = bnd.getString(def_value);
				  def_value = def_value.replaceAll("\'","");
		  } catch (Exception e) { }
		  String def_value2 = def_value;
		  String def_value3 = def_value;
		  if (reportUtil.isSingleSeriesChart(chartType)) {
				  Long group_column = (Long)chartProperties.get("group_column");
				  Long data_column = (Long)chartProperties.get("data_column");
				  String summary_by = (String)chartProperties.get("summary_by");
				  // Without a data column the pie counts its group column.
				  if (data_column==null || data_column.longValue()==-1) {
					  data_column=group_column;
				  }
				  Long[] tmp = new Long[2];
				  tmp[0] = group_column;
				  tmp[1] = data_column;
				  ct = reportUtil.getColumnTableDetails(module_id,tmp, locale);
				  tc = (TableColumn)ct.get(data_column);
				  boolean isNumericColumn = false;
				  // Dates, booleans and numbers are cast to text and default to 0 instead of the
				  // text placeholder.
				  if ("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) || "java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) || "java.lang.Double".equals(tc.dataType)){
						  def_value = "0";
						  isNumericColumn = true;
					  }
				  // count groups by the data value and counts it; any other summary sums the data
				  // value.
				  if ("count".equals(summary_by)){
					  sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "COUNT", def_value));
						  sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
				  }
				  else{
					  sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "SUM", def_value));
				  }
				  // Largest slice first, since column 1 is the aggregate; date groups instead sort
				  // ascending by column 2, the group value.
				  String order_by=" order by 1 desc";
	      
	          isNumericColumn = false;
			  tc = (TableColumn)ct.get(group_column);
			  if ("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) || "java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) || "java.lang.Double".equals(tc.dataType)){
				  def_value = "0";
				  isNumericColumn = true;
				  if ("java.util.Date".equals(tc.dataType)) {
					  order_by = " order by 2 asc";
				  }
			  }
			  sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
			  sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
			  // Subclass hook first, then the helpdesk criteria are added to the chart query
			  // before it is rendered.
			  addMSPAggrigateColumn(sql, sql_chart);
			  MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
			  String tmp_qry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
			  tmp_qry = tmp_qry.replaceAll("BINARY ","");
			  tmp_qry = tmp_qry+order_by;
			  qry.put("chart_query",tmp_qry);
		  }
		  else if (reportUtil.isBarChartFamily(chartType))  {
				  Long barXGroup1 = (Long)chartProperties.get("barXGroup1");
				  Long barXGroup2 = (Long)chartProperties.get("barXGroup2");
				  Long barYCountColumn = (Long)chartProperties.get("barYCountColumn");
				  String order_by=" order by 1 desc";
				  // A missing second group repeats the first group.
				  if(barXGroup2==null){
					  barXGroup2=barXGroup1;
				  }
				  Long[] tmp = new Long[3];
				  tmp[0] = barXGroup1;
				  tmp[1] = barXGroup2;
				  tmp[2] = barYCountColumn;
				  ct = reportUtil.getColumnTableDetails(module_id,tmp, locale);

				  tc = (TableColumn)ct.get(barYCountColumn);
				  boolean isNumericColumn = false;
				  if ("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) || "java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) || "java.lang.Double".equals(tc.dataType)){
						  def_value = "0";
						  isNumericColumn = true;
					  }
				  sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "COUNT", def_value));
				  sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
	    
	        boolean isNumericColumn1 = false;
				  TableColumn tc1 = (TableColumn)ct.get(barXGroup1);
				  // For the first X group only dates, booleans, longs and doubles count as numeric
				  // here. Those groups sort ascending, by column 2 for dates.
				  if ("java.util.Date".equals(tc1.dataType) || "java.lang.Boolean".equals(tc1.dataType) || "java.lang.Long".equals(tc1.dataType) || "java.lang.Double".equals(tc1.dataType)){
					  isNumericColumn1 = true;
					  def_value2 = "0";
					  order_by=" order by 1 asc";
					  if ("java.util.Date".equals(tc1.dataType)) {
						  order_by = " order by 2 asc";
					  }
				  }
				  sql_chart.addSelectColumn(getCoalesceFunction(tc1, isNumericColumn1, null, def_value2));

				  sql_chart.addGroupByColumn(getCoalesceFunction(tc1, isNumericColumn1, null, def_value2));
	    
	    boolean isNumericColumn2 = false;
				  TableColumn tc2 = (TableColumn)ct.get(barXGroup2);
				  if(tc2!=null)  {
					  if ("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) || "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) || "java.lang.Double".equals(tc2.dataType)){
						  isNumericColumn2 = true;
						  def_value3 = "0";
					  }
					sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value3));
					// The second group is grouped with 1 as its default value.
					sql_chart.addGroupByColumn(getCoalesceFunction(tc2, isNumericColumn2, null, "1"));
				  }
				  addMSPAggrigateColumn(sql,sql_chart);
				  MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
				  String tmp_qry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
				  // When the first X group is numeric, the rendered GROUP BY is replaced by one
				  // naming the plain columns. The SQL is cut at GROUP BY, and each group function
				  // is unwrapped to its innermost column, so COALESCE(RTRIM(CAST(t.c ...)))
				  // becomes t.c; the columns are joined with commas.
				  if (reportUtil.isBarChartFamily(chartType) && isNumericColumn1 == true) {
					logger.log(Level.FINE,"Report :: isNumeric of GroupBy term is {0}",isNumericColumn1);
					logger.log(Level.FINE,"Report :: Restructuring Query for Stacked Bar Chart (2D/3D)");
					String groupByClause = "GROUP BY ";
					java.util.List<Function> functionList = sql_chart.getGroupByColumns();
					tmp_qry = tmp_qry.split("GROUP BY")[0];
					for (Function f : functionList) {

						// Unwrap nested functions down to the underlying column
						Object[] functionArgs = f.getFunctionArguments();
						while(!(functionArgs[0].getClass().getName()).equals("com.adventnet.ds.query.Column"))
						functionArgs = ((Function) functionArgs[0]).getFunctionArguments();
						groupByClause += ((Column) functionArgs[0]).getTableAlias() + ".";
						groupByClause += ((Column) functionArgs[0]).getColumnName() + ", ";
					}
					// Drops the trailing comma and space.
					groupByClause = groupByClause.substring(0, groupByClause.length()-2);
					logger.log(Level.FINE,"Report :: GroupBy Clause is : {0}",groupByClause);
					tmp_qry = tmp_qry + groupByClause;
					logger.log(Level.FINE,"Report :: tmpQry is : {0}",tmp_qry);
				  }
				  tmp_qry = tmp_qry.replaceAll("BINARY ", "");
				  tmp_qry = tmp_qry+order_by;
				  qry.put("chart_query",tmp_qry);
		  }
		  else if (reportUtil.isMultiSeriesChart(chartType))  {
				  Long lineXDate = (Long)chartProperties.get("lineXDate");
				  Long lineXGroup = (Long)chartProperties.get("lineXGroup");
				  // The line chart counts its X group column; no separate Y count column is read
				  // from the properties.
				  Long lineYCountColumn = lineXGroup;
				  Long[] tmp = new Long[3];
				  tmp[0] = lineXDate;
				  tmp[1] = lineXGroup;
				  tmp[2] = lineYCountColumn;
				  ct = reportUtil.getColumnTableDetails(module_id,tmp, locale);
				  tc = (TableColumn)ct.get(lineYCountColumn);
				  sql_chart.addSelectColumn(new Column(tc.tableAlias,tc.columnName));
				  TableColumn tc1 = (TableColumn)ct.get(lineXDate);
				  sql_chart.addSortColumn(new SortColumn(tc1.tableAlias,tc1.columnName,true));
				  TableColumn tc2 = (TableColumn)ct.get(lineXGroup);
				  boolean isNumericColumn2 = false;
				  if ("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) || "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) || "java.lang.Double".equals(tc2.dataType)){
						  def_value2 = "0";
						  isNumericColumn2 = true;
					  }
				  // The date axis is always treated as numeric with default 0.
				  sql_chart.addSelectColumn(getCoalesceFunction(tc1, true, null, "0"));
				  sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value2));
				  MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
				  String tmp_qry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
				  tmp_qry = tmp_qry.replaceAll("BINARY ","");
				  qry.put("chart_query",tmp_qry);
		  }
          else if (reportUtil.isTimeSeriesChart(chartType))  {
                  Long timeXDate = (Long)chartProperties.get("timeXDate");
                  Long timeXGroup = (Long)chartProperties.get("timeXGroup");
                  // Time charts read a separate Y count column.
                  Long timeYCountColumn = (Long)chartProperties.get("timeYCountColumn");
                  Long[] tmp = new Long[3];
                  tmp[0] = timeXDate;
                  tmp[1] = timeXGroup;
                  tmp[2] = timeYCountColumn;
                  ct = reportUtil.getColumnTableDetails(module_id,tmp, locale);
                  tc = (TableColumn)ct.get(timeYCountColumn);
                  sql_chart.addSelectColumn(new Column(tc.tableAlias,tc.columnName));
                  TableColumn tc1 = (TableColumn)ct.get(timeXDate);
                  sql_chart.addSortColumn(new SortColumn(tc1.tableAlias,tc1.columnName,true));
                  TableColumn tc2 = (TableColumn)ct.get(timeXGroup);
		  boolean isNumericColumn2 = false;
                  if ("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) || "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) || "java.lang.Double".equals(tc2.dataType)){
                          def_value2 = "0";
                          isNumericColumn2 = true;
                  }
                  sql_chart.addSelectColumn(getCoalesceFunction(tc1, true, null, "0"));
                  sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value2));
                  MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
                  String tmp_qry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
		  tmp_qry = tmp_qry.replaceAll("BINARY ","");
                  qry.put("chart_query",tmp_qry);
          }
          else if (reportUtil.isAreaChart(chartType))  {
                  Long lineXDate = (Long)chartProperties.get("areaXDate");
                  Long lineXGroup = (Long)chartProperties.get("areaXGroup");
                  // Area charts mirror line charts and count the X group column.
                  Long lineYCountColumn = lineXGroup;
                  Long[] tmp = new Long[3];
                  tmp[0] = lineXDate;
                  tmp[1] = lineXGroup;
                  tmp[2] = lineYCountColumn;
                 ct = reportUtil.getColumnTableDetails(module_id,tmp, locale);
                 tc = (TableColumn)ct.get(lineYCountColumn);
                 sql_chart.addSelectColumn(new Column(tc.tableAlias,tc.columnName));
                 TableColumn tc1 = (TableColumn)ct.get(lineXDate);
		 boolean isNumericColumn1 = false;
                 if ("java.util.Date".equals(tc1.dataType) || "java.lang.Boolean".equals(tc1.dataType) || "java.lang.Integer".equals(tc1.dataType) || "java.lang.Long".equals(tc1.dataType) || "java.lang.Double".equals(tc1.dataType)){
                          isNumericColumn1 = true;
	                  def_value = "0";
                  }
                  sql_chart.addSortColumn(new SortColumn(tc1.tableAlias,tc1.columnName,true));
                  TableColumn tc2 = (TableColumn)ct.get(lineXGroup);
		  boolean isNumericColumn2 = false;
                  if ("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) || "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) || "java.lang.Double".equals(tc2.dataType)){
                          def_value2 = "0";
                          isNumericColumn2 = true;
                  }
                  sql_chart.addSelectColumn(getCoalesceFunction(tc1, true, null, "0"));
                  sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value2));
                  MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
                  String tmp_qry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
                  tmp_qry = tmp_qry.replaceAll("BINARY ","");
                  qry.put("chart_query",tmp_qry);
          }
     }

     // Dynamic report filters
	sql = alterFinalReportSQL(sql, userId);
	logger.log(Level.FINE, "Report :: SQL in CoreReportDesigner : {0}", sql);
	logger.log(Level.FINE, "Report :: SQL String : {0}", RelationalAPI.getInstance().getSelectSQL(sql));
	
	// The shown SQL is cloned before the helpdesk criteria are added, so users see the query
	// without that filter. The real query gets the criteria only when the call is neither from the
	// query editor nor a custom view.
	SelectQuery showQueryOptionSQL = (SelectQuery) sql.clone();
	if(!openWithQueryEditor){
		if(!isCustomView){
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		}
	}
	qry.put("select_query_object", sql);

  // "BINARY" is removed from both strings; unlike in the chart queries, the match has no trailing
  // space.
  rquery = RelationalAPI.getInstance().getSelectSQL(sql).replaceAll("BINARY","");
  String showQuerySQL = RelationalAPI.getInstance().getSelectSQL(showQueryOptionSQL).replaceAll("BINARY","");
  // API calls get database-specific aggregate expressions for their multi-value columns, and the
  // helper SQL functions for PostgreSQL or SQL Server are checked afterwards.
  if(isFromAPI && !multiValueColumnDetails.isEmpty()){
        List gcColList = sql.getGroupByColumns();
        boolean isgroupByAdded = false;
        if((gcColList != null) && !gcColList.isEmpty()) {
                isgroupByAdded = true;
        }

		HashMap apiMap = getAPIReportSQLDetails(multiValueColumnDetails, locale, isgroupByAdded);
        String functionStr = (String) apiMap.get("multivalue_functions");
        qry.put("multivalue_functions", functionStr);
        qry.put("multivalue_columnHeader", (Hashtable) apiMap.get("multivalue_columnHeader"));
        qry.put("multivalue_columnRDT", (Hashtable) apiMap.get("multivalue_columnRDT"));
        qry.put("multicolumn_details", (Hashtable) apiMap.get("multicolumn_details"));
        if("postgres".equals(dbserver)){
                  ReportUtil.getInstance().isPOSTGRESQLFunctionsAlreadyCreated();
          }
        if("mssql".equals(dbserver)){
            ReportUtil.getInstance().isSQLFunctionsAlreadyCreated();
        }
    }

String customCriteria = null;
len = joinTables.size();
// Custom criteria of all join rows are concatenated and appended to the chart, report and shown
// SQL.
for(int i=0; i<len; i++) {
	td=(Row)joinTables.get(i);
	if(td.get("CUSTOM_CRITERIA")!=null) {
		if(customCriteria==null) {
			customCriteria = (String)td.get("CUSTOM_CRITERIA");
		} else {
			customCriteria = customCriteria + (String)td.get("CUSTOM_CRITERIA");
		}
	}
}

if(customCriteria!=null) {
	String chart_query = (String)qry.get("chart_query");
	if(chart_query!=null) qry.put("chart_query",appendQuery(chart_query, customCriteria));
	rquery = appendQuery(rquery, customCriteria);
	showQuerySQL = appendQuery(showQuerySQL, customCriteria);
}
if(retainDateFormat && dateCols.size() > 0){
	int date_cols_size = dateCols.size();
	for(int j=0; j<date_cols_size; j++){
		String columnName = (String)dateCols.get(j);
		// replaceAll treats each name as a regex, so the dot in alias.column matches any
		// character. For example, wo.CREATEDTIME becomes longtodate(wo.CREATEDTIME).
		rquery = rquery.replaceAll(columnName, "longtodate("+columnName+")");
		showQuerySQL = showQuerySQL.replaceAll(columnName, "longtodate("+columnName+")");
	}
}
len=disp_cols.size();
// A column name followed directly by an underscore, such as t.FLAG_, is replaced by CAST(t.FLAG AS
// CHAR(1)) in both strings; custom views are left alone.
for (int i=0;i<len;i++){
	tc=(TableColumn)ct.get(disp_cols.get(i));
	if (tc!=null && !isCustomView) {
		rquery = rquery.replaceAll(tc.tableAlias+"."+tc.columnName+"_", "CAST("+tc.tableAlias+"."+tc.columnName+" AS CHAR(1))");
		showQuerySQL = showQuerySQL.replaceAll(tc.tableAlias+"."+tc.columnName+"_", "CAST("+tc.tableAlias+"."+tc.columnName+" AS CHAR(1))");
	}
}

String moduleName = ReportUtil.getInstance().getModuleName(getModuleID());
String defaultValue = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
SDResourceBundle bnd = new SDResourceBundle(locale);
try {
	defaultValue = bnd.getString(defaultValue);
} catch (Exception e) {}
// Escape quotes before embedding the value in the SQL literal
defaultValue = defaultValue.replace("'", "''");
// Task reports get an extra text column "Estimated Effort Str" placed before the raw
// ESTIMATEDEFFORT. It holds the null placeholder when the effort is 0, and otherwise the non-zero
// days, hours and minutes with translated units, so 1 day and 2 hours give "1 <day> 2 <hrs> ".
if(moduleName.equals("sdp.reports.tasks")) {
	if(rquery.indexOf("ESTIMATEDEFFORT") != -1) {

		// The PostgreSQL form matches the unquoted column and joins text with ||. The other form
		// matches quoted names and joins with + after CAST to varchar.
		if ("postgres".equals(dbserver)) {
			rquery = rquery.replace("taskdet.ESTIMATEDEFFORT AS", "(case when taskdet.estimatedeffort = 0 then '"+defaultValue+"' else (case when taskdet.estimatedeffortdays != 0 then (taskdet.estimatedeffortdays || ' "+bnd.getString("sdp.contract.printView.day")+" ') else '' end || case when taskdet.estimatedefforthours != 0 then (taskdet.estimatedefforthours || ' "+bnd.getString("sdp.common.hrs")+" ') else '' end || case when taskdet.estimatedeffortminutes != 0 then (taskdet.estimatedeffortminutes || ' "+bnd.getString("sdp.common.mins")+" ') else '' end) end) AS \"Estimated Effort Str\" , taskdet.ESTIMATEDEFFORT AS");
		}
		else {
			rquery = rquery.replace("\"taskdet\".\"ESTIMATEDEFFORT\" AS", "CASE WHEN \"taskdet\".\"ESTIMATEDEFFORT\" = 0 THEN '"+defaultValue+"' ELSE (CASE WHEN \"taskdet\".\"ESTIMATEDEFFORTDAYS\" != 0 THEN CAST(\"taskdet\".\"ESTIMATEDEFFORTDAYS\" AS varchar(10)) + ' "+bnd.getString("sdp.contract.printView.day")+" ' ELSE ''END) + (CASE WHEN \"taskdet\".\"ESTIMATEDEFFORTHOURS\" != 0 THEN CAST(\"taskdet\".\"ESTIMATEDEFFORTHOURS\" AS varchar(10)) + ' "+bnd.getString("sdp.common.hrs")+" ' ELSE ''END) + (CASE WHEN \"taskdet\".\"ESTIMATEDEFFORTMINUTES\" != 0 THEN CAST(\"taskdet\".\"ESTIMATEDEFFORTMINUTES\" AS varchar(10)) + ' "+bnd.getString("sdp.common.mins")+" ' ELSE ''END) END AS \"Estimated Effort Str\" , \"taskdet\".\"ESTIMATEDEFFORT\" AS");
		}
	}
}

// Printing select query and showQuerySQL in logs
logger.log(Level.FINE, "Report :: Report Query : {0}", rquery);
logger.log(Level.FINE, "Report :: Show Query : {0}", showQuerySQL);

qry.put("report_query", rquery);
qry.put("showQuerySQL_query", showQuerySQL);

return qry;
}

    /**
     * Finds the report column with the given column name and display name, adds its id to
     * disp_cols if missing and returns it. Returns null when no such column exists.
     */
    private Long addParentColumnID(DataObject dObject, ArrayList disp_cols, String columnName, String displayName) throws Exception {
        Long parentColId = null;
        // 0 = equal comparison
        Criteria parentColCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, 0);
        parentColCriteria = parentColCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), displayName, 0));
        Row parentColRow = dObject.getRow("ReportColumnDetails", parentColCriteria);
        if (parentColRow != null) {
            parentColId = (Long) parentColRow.get("COLUMN_ID");
            if (!disp_cols.contains(parentColId)) {
                disp_cols.add(parentColId);
            }
        }
        return parentColId;
    }

    /**
     * True when sql already sorts on the same table alias and column name, whatever the direction.
     */
    private boolean isSortColumnAlreadyAdded(SelectQuery sql, Column sortColumn) {
    	List cols = sql.getSortColumns();
    	SortColumn sort = null;
        for (Object column : cols) {
            sort = (SortColumn) column;
            if (sort.getTableAlias().equals(sortColumn.getTableAlias()) && sort.getColumnName().equals(sortColumn.getColumnName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default hooks return the query unchanged or do nothing; subclasses override them to add
     * filters, aggregate columns or template values.
     */
    public SelectQueryImpl alterCustomReportSQL(SelectQueryImpl sql, Long userId) throws Exception {
        return sql;
    }

    public void addMSPAggrigateColumn(SelectQueryImpl sql, SelectQueryImpl sql_chart) throws Exception {
    }

    public SelectQueryImpl replaceValueForTemplateVariables(SelectQueryImpl sql, Long userId) throws Exception{
        return sql;
    }

    public SelectQueryImpl alterFinalReportSQL(SelectQueryImpl sql, Long userId) throws Exception{
        return sql;
    }

    //API mulitivalue column added in the report
    public HashMap getAPIReportSQLDetails(Vector multiValueColumnDetails, Locale locale, boolean isgroupByAdded) throws Exception{
          if(multiValueColumnDetails.isEmpty()){
              return null;
          }   
          
          String dbserver = ReportUtil.getInstance().getActiveDBServer();
          Vector multiValueColumnIds = (Vector) multiValueColumnDetails.get(0);
          Hashtable multiValueColumnHash = (Hashtable) multiValueColumnDetails.get(1);
          Long moduleId = getModuleID();
          
          SDResourceBundle bnd = new SDResourceBundle(locale);
          
          logger.log(Level.FINE, "Report :: multiValueColumnIds = {0}", multiValueColumnIds);
          
          DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(moduleId); //Get column details of all submodules
          Vector submoduleIds = new Vector();
          DataObject reportSubModuleDO1 = ReportUtil.getInstance().getSubModules(moduleId, null);
        
          //Criteria based on colum ids (8 = in comparison)
          Criteria cr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), multiValueColumnIds.toArray(), 8);
          Iterator columnItr = dObject.getRows("ReportColumnDetails", cr);
          Hashtable columnHeader = new Hashtable();
          Hashtable columnGroupConcat = new Hashtable();
          Hashtable multiColumnDetails = new Hashtable();
          Hashtable newMultiColumnDetails = new Hashtable();
          Hashtable columnRDT = new Hashtable();
          
          //Build the header and aggregate expression for each API display name
          while (columnItr.hasNext()) {
                  Row columnRow = (Row)columnItr.next();
                  Long subModuleId = (Long)columnRow.get("SUBMODULE_ID");
                  Long colId = (Long)columnRow.get("COLUMN_ID");
                  String displayName = (String)columnRow.get("DISPLAY_NAME");
                  String apidisplayName = (String)columnRow.get("APIDISPLAY_NAME");
                  try {
                     displayName = bnd.getString(displayName);
                  } catch (Exception e) {
                     //Do Nothing
                  }
                  try {
                     apidisplayName = bnd.getString(apidisplayName);
                  } catch (Exception e) {
                     //Do Nothing
                  }

                  // The data type is keyed by translated display name, so two columns with the
                  // same display name keep the type of the last one.
                  columnRDT.put(displayName,(Long)columnRow.get("DATA_TYPE"));
                  
                  boolean apidisplay_status = Boolean.valueOf(columnRow.get("APIDISPLAY_STATUS").toString());
                  // A name seen before gets this column's display name appended. For example, API
                  // name Tags with display names Red then Blue yields the header "TagsRed; Blue; "
                  // and the details "Red; Blue; ".
                  if (columnHeader.containsKey(apidisplayName)) {
                      String headerName = (String) columnHeader.get(apidisplayName);
                      headerName = headerName+displayName+"; ";
                      columnHeader.put(apidisplayName, headerName);
                      multiColumnDetails.put(apidisplayName, headerName.replaceAll(apidisplayName,""));
                      if ("mysql".equals(dbserver) && apidisplay_status) {
                          if(columnGroupConcat.containsKey(apidisplayName)){
                             String grupconcatStr = (String)columnGroupConcat.get(apidisplayName);
                             // MySQL adds each further column, with a ";" literal between values,
                             // to the same CONCAT.
                             grupconcatStr = grupconcatStr+","+"\";\""+","+multiValueColumnHash.get(colId.toString());
                             columnGroupConcat.put(apidisplayName, grupconcatStr);
                          }
                          else{
                             columnGroupConcat.put(apidisplayName,"DISTINCT CONCAT("+multiValueColumnHash.get(colId.toString()));
                          }
                      }
                  } else {
                      String headerValue = null;
                      if("postgres".equals(dbserver))
                      {
                          headerValue = apidisplayName;
                      }
                      else
                      {
                          headerValue = apidisplayName.toString();
                      }
                      if (apidisplay_status) {
                        headerValue = headerValue+displayName+"; ";
                      }
                      columnHeader.put(apidisplayName, headerValue);
                      if("mysql".equals(dbserver)){
                              if (apidisplay_status)
                                columnGroupConcat.put(apidisplayName,"DISTINCT CONCAT("+multiValueColumnHash.get(colId.toString()));
                      }
                      else if("postgres".equals(dbserver)){
                            // PostgreSQL uses a function named GC + table name over max() of the
                            // left side of the submodule CRITERIA, so CRITERIA wo.WORKORDERID=x.ID
                            // gives GC<table>(max(wo.WORKORDERID).
                            Criteria subModuleCr1 = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, 0);
                            Row subModuleRow1 = reportSubModuleDO1.getRow("ReportSubModules", subModuleCr1);
                            String tableName="";
                            if(subModuleRow1 != null){
                                tableName = (String) subModuleRow1.get("TABLE_NAME");
                                subModuleRow1.get("SUBMODULE_ID").toString();
                                String criteria = (String) subModuleRow1.get("CRITERIA");
                                criteria = (criteria.split("="))[0];
                                criteria="max("+criteria+")";
                                columnGroupConcat.put(apidisplayName,"GC"+tableName+"("+criteria);
                            }
                      }
                      else{
                            // SQL Server uses the same function name under the dbo schema.
                            Criteria subModuleCr = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, 0);
                            Row subModuleRow = reportSubModuleDO1.getRow("ReportSubModules", subModuleCr);
                            String tableName="";
                            if(subModuleRow != null){
                              tableName = (String) subModuleRow.get("TABLE_NAME");
                              subModuleRow.get("SUBMODULE_ID").toString();
                              String criteria = (String) subModuleRow.get("CRITERIA");
                              criteria = (criteria.split("="))[0];
                              criteria="max("+criteria+")";
                              columnGroupConcat.put(apidisplayName,"dbo.GC"+tableName+"("+criteria);
                            }
                      }
                  }
           }
          
          //Removing ; symbol when the column is multiselect type
          Map<String,String> map = multiColumnDetails;
          Iterator<Map.Entry<String,String>> it = map.entrySet().iterator();
          while(it.hasNext()){
                Map.Entry<String,String> entry = it.next();
                String value = entry.getValue();
                // Example: "Red; Blue; " splits into Red, Blue and a last blank that trims to an
                // empty string.
                String[] val = value.split(";");
                ArrayList alist = new ArrayList();
                for (int i = 0; i < val.length; i++) {
                        alist.add(val[i].trim());
                } 
                newMultiColumnDetails.put(entry.getKey(), alist);
          }
          
          //Generating the database specific aggregate functions
          String functionName = "";
          Iterator columnHeaderItr = columnHeader.keySet().iterator();
          while (columnHeaderItr.hasNext()) {
               String apiDisplayName = (String) columnHeaderItr.next();
               String columnHeaderName = (String) columnHeader.get(apiDisplayName);
               columnHeader.put(apiDisplayName, columnHeaderName);      
                  if("mysql".equals(dbserver)){
                    // MySQL: GROUP_CONCAT(DISTINCT CONCAT(...) SEPARATOR "\n") AS "name", joining
                    // all values of a row group with newlines.
                    String gcName = "GROUP_CONCAT("+columnGroupConcat.get(apiDisplayName)+")"+" "+"SEPARATOR \"\\n\") AS \""+apiDisplayName+"\""; //Append all columns value with '\n' in the same column
                    columnGroupConcat.put(apiDisplayName, gcName);
                  }
                  else if("postgres".equals(dbserver)){
                    // PostgreSQL: the header is appended and then cut at the first double quote,
                    // leaving GC<table>(max(col)) plus spaces; the alias is added when
                    // functionName is built.
                    String gcName = columnGroupConcat.get(apiDisplayName)+")";
                    gcName = columnGroupConcat.get(apiDisplayName)+")"+" "+" \""+columnHeaderName+"\"";
                    gcName = gcName.substring(0,gcName.indexOf('"'));
                    columnGroupConcat.put(apiDisplayName, gcName);
        
                  }
                  else//mssql
                  {
                    String gcName = columnGroupConcat.get(apiDisplayName)+")"+" "+"AS \""+apiDisplayName+"\"";
                    columnGroupConcat.put(apiDisplayName, gcName);
                  }
               // Each expression is prefixed with a comma so the text can follow an existing
               // select list.
               if("postgres".equals(dbserver)){
                    functionName = functionName+","+columnGroupConcat.get(apiDisplayName)+"AS \""+apiDisplayName+"\"";
               }
               else{    
                    functionName = functionName+","+columnGroupConcat.get(apiDisplayName);//add all functions
               }
               
          }
        
          logger.log(Level.FINE, "Report :: submoduleIds = {0}", submoduleIds);
          logger.log(Level.FINE, "Report :: columnHeader = {0}", columnHeader);
          
        logger.log(Level.FINE, "Report :: SQL Query AFTER API CHANGES = {0}", functionName); //No I18N
          
          HashMap returnMap = new HashMap();
          returnMap.put("multivalue_functions", functionName);
          returnMap.put("multivalue_columnHeader", columnHeader);
          returnMap.put("multivalue_columnRDT", columnRDT);
          //column which had muti select field, it also contains value separated by ;
          returnMap.put("multicolumn_details", newMultiColumnDetails); 
          return returnMap;
  }

  /**
  * Appends the concat query with the string passed as custom criteria
  *
  * @param query String
  * @param customCriteria String
  * @return String
  */
private String appendQuery(String query, String customCriteria){
	// Adds a custom criteria fragment to finished SQL. The tail from the first group by (or,
	// without one, the first order by) is cut off and put back at the end. If the query contains
	// where, a fragment starting with and or or is appended directly, and any other after AND.
	// Without where, a leading and/or is dropped in favour of WHERE, and any other fragment is
	// wrapped in parentheses, so SELECT a FROM t with t.b = 1 becomes SELECT a FROM t WHERE (t.b =
	// 1). A null query comes back null.
	if(query != null){
		String groupAndOrderby = null;
		StringUtil strUtil = StringUtil.getInstance();
		if(query.toLowerCase().indexOf(" group by ") > 0){
			int groupIndex = strUtil.getIndex(query, " group by ", "first", "start");
			groupAndOrderby = query.substring(groupIndex,query.length());
			query = query.substring(0,groupIndex);
		}
		else if(query.toLowerCase().indexOf(" order by ") > 0){
			int orderIndex = strUtil.getIndex(query, " order by ", "first", "start");
			groupAndOrderby = query.substring(orderIndex,query.length());
			query = query.substring(0,orderIndex);
		}
		
		if(query.toLowerCase().indexOf("where") > 0){
			if(customCriteria.toLowerCase().trim().indexOf("and") == 0 || customCriteria.toLowerCase().trim().indexOf("or") == 0){
				query = query +  customCriteria;
			}
			else{
				query = query + " AND " +  customCriteria;
			}
		}
		else{
			if(customCriteria.toLowerCase().trim().indexOf("and") == 0){
				int andIndex = strUtil.getIndex(customCriteria, "and ", "first", "end");
				query = query + " WHERE " + customCriteria.substring(andIndex,customCriteria.length());
			}
			else if(customCriteria.toLowerCase().trim().indexOf("or") == 0){
				int orIndex = strUtil.getIndex(customCriteria, "or ", "first", "end");
				query = query + " WHERE " + customCriteria.substring(orIndex,customCriteria.length());
			}
			else {
				query = query + " WHERE (" + customCriteria + ")";
			}
		}
		if(groupAndOrderby != null){
			query = query + " " + groupAndOrderby;
		}
	}
	return query;
}

	public String getReportQuery(){
		// Null until getQuery has run on this instance.
		return rquery;
	}

    /**
     * Puts the extra ids first and then ids, after removing from cols every id already in ids. For
     * example, ids [3, 4] and cols [4, 9] leave cols as [9] and return [9, 3, 4]. The caller's
     * cols list is changed, and ids is returned as is when cols is null or empty.
     */
    private Long[] concat(Long[] ids, ArrayList cols) throws Exception {
        Long[] tmp = ids;

        if (ids != null && cols != null && cols.size() > 0) {
            for (int i = 0; i < ids.length; i++) {
                if (cols.contains(ids[i])) {
                    cols.remove(ids[i]);
                }
            }
            int size = cols.size();
            tmp = new Long[ids.length + size];
            int count = 0;
            for (int i = 0; i < size; i++) {
                tmp[count++] = new Long(cols.get(i).toString());
            }
            for (int i = 0; i < ids.length; i++) {
                tmp[count++] = ids[i];
            }
        }
        return tmp;
    }

    /**
     * Chains the criteria whose columns are among columnIds, in list order. Each new criterion
     * joins the chain with the match type of the previous counted one: "and" gives AND, anything
     * else OR. For example, A (and), B (or), C gives (A AND B) OR C. Entries with criteria id -1
     * add nothing but still pass their match type on.
     */
    private Criteria setCriteria1(Long moduleId, Locale locale, ArrayList columnIds) throws Exception {
        HashMap cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);
        CriteriaDetails cd = null;
        TableColumn tc = null;
        Criteria cri = null;
        Column col = null;
        String matchType = null;
        ArrayList tmpCD = getCriteriaDetails(); 
        for (int i = 0; i < tmpCD.size(); i++) {

            cd = (CriteriaDetails) tmpCD.get(i);
            tc = (TableColumn) cds.get(cd.columnID);
            if (tc != null) {
                col = new Column(tc.tableAlias, tc.columnName);
                if (cri != null) {
                    if ("and".equals(matchType)) {
                        if (!"-1".equals(cd.criteriaID)) {
                            cri = cri.and(getCriteria(cd, col));
                        }
                    } else {
                        if (!"-1".equals(cd.criteriaID)) {
                            cri = cri.or(getCriteria(cd, col));
                        }
                    }
                } else {
                    if (!"-1".equals(cd.criteriaID)) {
                        cri = getCriteria(cd, col);
                    }
                }

                if (cd.matchType != null) {
                    matchType = cd.matchType.trim();
                }
            }
        }
        
        return cri;
    }

    /**
     * Chains all report criteria the same way as setCriteria1, then chains the date bounds
     * separately and ANDs the two results.
     */
    private Criteria setCriteria(Long moduleId, Locale locale, ArrayList dateCriteriaList, boolean isCustomView, boolean isOldCustomView, boolean isReport) throws Exception {

        ArrayList columnIds = getCriteriaColumnIds();
        HashMap cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);

        CriteriaDetails cd = null;
        TableColumn tc = null;
        Criteria cri = null;
        Criteria datecri = null;
        Column col = null;
        String matchType = null;

        ArrayList tmpCD = getCriteriaDetails();
        if (tmpCD != null && tmpCD.size() > 0 && tmpCD != null) {
            for (int i = 0; i < tmpCD.size(); i++) {
                cd = (CriteriaDetails) tmpCD.get(i);
                tc = (TableColumn) cds.get(new Long(cd.columnID.longValue()));
                if (tc != null) {
                    col = new Column(tc.tableAlias, tc.columnName);
                    if (cri != null) {
                        if ("and".equals(matchType)) {
                            if (!"-1".equals(cd.criteriaID)) {
                                cri = cri.and(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
                            }
                        } else {
                            if (!"-1".equals(cd.criteriaID)) {
                                cri = cri.or(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
                            }
                        }
                    } else {
                        if (!"-1".equals(cd.criteriaID)) {
                            cri = getCriteria(cd, col, isCustomView, isOldCustomView, isReport);
                        }
                    }

                    if (cd.matchType != null) {
                        matchType = cd.matchType.trim();
                    }
                }
            }
        }
        if (dateCriteriaList != null) {
            for (int i = 0; i < dateCriteriaList.size(); i++) {
                cd = (CriteriaDetails) dateCriteriaList.get(i);
                // The date column is added to the id list and the table details fetched again, so
                // the date column resolves even when it is not a criteria column.
                columnIds.add(new Long(cd.columnID.longValue()));
                cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);
                tc = (TableColumn) cds.get(new Long(cd.columnID.longValue()));
                if (tc != null) {
                    col = new Column(tc.tableAlias, tc.columnName);
                    if (datecri != null) {
                        if ("and".equals(matchType)) {
                            if (!"-1".equals(cd.criteriaID)) {
                                datecri = datecri.and(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
                            }
                        } else {
                            if (!"-1".equals(cd.criteriaID)) {
                                datecri = datecri.or(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
                            }
                        }
                    } else {
                        if (!"-1".equals(cd.criteriaID)) {
                            datecri = getCriteria(cd, col, isCustomView, isOldCustomView, isReport);
                        }
                    }
                    if (cd.matchType != null) {
                        matchType = cd.matchType.trim();
                    }
                }
            }
        }

        // Report criteria and date bounds are combined with AND; either part alone is returned as
        // is, and null comes back when neither exists.
        if (cri != null && datecri != null) {
            return cri.and(datecri);
        } else if (datecri != null && cri == null) {
            return datecri;
        }
        return cri;

    }

    private Criteria getCriteria(CriteriaDetails cd, Column col) throws Exception {
        // Report form: not a custom view and isReport true, so empty values are written as null.
        return getCriteria(cd, col, false, false,true);
    }

    /**
     * Builds one Criteria from a user filter on column col. The operator id picks a type (String,
     * Number, Date or Boolean) through ReportUtil and then a branch here. Values may list several
     * items, which parseString splits. Some branches overwrite cd.value on the passed object with
     * its converted form, such as milliseconds, bytes or a date bound. An unknown type throws, a
     * known type with an unlisted id returns null, and a null id throws "Unknown operator name
     * specified.".
     */
    private Criteria getCriteria(CriteriaDetails cd, Column col, boolean isCustomView, boolean isOldCustomView, boolean isReport) throws Exception {
        String cri_name = cd.criteriaID;
        ReportUtil reportUtil = ReportUtil.getInstance();
        if (cri_name == null) {
            throw new Exception("Unknown operator name specified.");
        }
        cri_name = cri_name.trim();
        String type = reportUtil.getCriteriaType(Integer.parseInt(cri_name));
        Criteria cri = null;
        ArrayList tmp = null;
		// The word meaning no value: null for reports and none otherwise. Single values accept it
		// with or without double quotes and in any letter case.
		String noneString="none";
		 if(isReport){
			noneString = "null";
		 }
		if ("String".equals(type)) {
            if (cri_name.equals("1")) {   //is
                // One value gives one equality, or an empty-value test for the empty word; several
                // values give an OR of them.
                tmp = reportUtil.parseString(cd.value);
                int len = tmp.size();
                if(len == 1){
                    if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 0);
                    }else{
                        cri = new Criteria(col, tmp.get(0), 0,false);
                    }
                }else{
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString)){
							if(cri == null){
								cri = new Criteria(col, null, 0);
							}
							else{
								cri = cri.or(new Criteria(col, null, 0));
							}
						}
						else{
							if(cri == null){
								cri = new Criteria(col, tmp.get(i), 0,false);
							}
							else{
								cri = cri.or(new Criteria(col, tmp.get(i), 0,false));
							}
						}
					}
                }
            } else if (cri_name.equals("2")) {  //is not
                // is not: a single value matches rows that differ or are empty. With several
                // values all must differ, and empty rows are added with OR unless the empty word
                // itself was one of the values.
                tmp = reportUtil.parseString(cd.value);
                int len = tmp.size();
                if(len == 1){
                    if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
					cri = new Criteria(col, null, 1, false);
                    }else{
						cri = new Criteria(col, tmp.get(0), 1, false);
						cri = cri.or(new Criteria(col, null,0, false));
                    }
                }else{
                    boolean noneAdded = false;
                    for (int i = 0; i < len; i++) {
                        if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString)){
                            noneAdded = true;
                            if(cri == null){
								cri = new Criteria(col, null, 1, false);
                            }
                            else{
								cri = cri.and(new Criteria(col, null, 1, false));
                            }
                        }
                        else{
                            if(cri == null){
								cri = new Criteria(col, tmp.get(i), 1);
                            }
                            else{
								cri = cri.and(new Criteria(col, tmp.get(i), 1));
                            }
                        }
						
                    }

                    if(!noneAdded){
                       cri = cri.or(new Criteria(col, null,0));
					}
                }
            } else if (cri_name.equals("3")) {
                // 3 matches text containing the value through *value* wildcards, several values
                // joined with OR.
                tmp = reportUtil.parseString(cd.value);
                    if(tmp != null && tmp.size() == 1){
                        if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col,null, 2);
                        }else{
	                    	cri = new Criteria(col, "*" + tmp.get(0) + "*", 2,false);
                        }
                    }else if(tmp != null){
                    int len = tmp.size();
                    for (int i = 0; i < len; i++) {
                        if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString)){
                            if(cri == null){
								cri = new Criteria(col, null, 2);
                            }
                            else{
								cri = cri.or(new Criteria(col, null, 2));
                            }
                        
                        }
                        else{
                            if(cri == null){
								cri = new Criteria(col, "*" + tmp.get(i) + "*", 2,false);
                            }
                            else{
								cri = cri.or(new Criteria(col, "*" + tmp.get(i) + "*", 2,false));
                            }
                        }
                    }
                    }
            } else if (cri_name.equals("4")) {
                // 4 is the negated contains; empty rows are also matched unless the empty word was
                // given.
                tmp = reportUtil.parseString(cd.value);
                if(tmp != null && tmp.size() == 1){
                    if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col,null, 3);
                    }else{
						cri = new Criteria(col, "*" + tmp.get(0) + "*", 3,false);
						cri = cri.or(new Criteria(col,null, 0));
                    }
                }else if(tmp != null){
                    int len = tmp.size();
                    boolean noneAdded = false;
                    for (int i = 0; i < len; i++) {
                        if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString)){
                            noneAdded=true;
                            if(cri == null){
								cri = new Criteria(col, null, 3);
                            }
                            else{
								cri = cri.and(new Criteria(col, null, 3));
                            }
                        }
                        else{
                            if(cri == null){
								cri = new Criteria(col, "*" + tmp.get(i) + "*", 3,false);
                            }
                            else{
								cri = cri.and(new Criteria(col, "*" + tmp.get(i) + "*", 3,false));
                            }
                        }
                    }
                    if(!noneAdded){
						cri = cri.or(new Criteria(col,null, 0));
                    }
                }
            } else if (cri_name.equals("5")) {
                // 5 matches a prefix, also right after the <div> tag.
                tmp = reportUtil.parseString(cd.value);
                if(tmp != null && tmp.size() == 1){
                    if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 2, false);
                    }else{
						cri = new Criteria(col, tmp.get(0) + "*", 2,false);
						cri = cri.or(new Criteria(col, openTag + tmp.get(0) + "*", 2,false));
                    }
                }else if(tmp != null){
                    int len = tmp.size();
                    for (int i = 0; i < len; i++) {
                        if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString)){
                            if(cri == null){
								cri = new Criteria(col, null, 2);
                            }
                            else{
								cri = cri.or(new Criteria(col, null, 2));
                            }
                        }
                        else{
                            if(cri == null){
								cri = new Criteria(col, tmp.get(i) + "*", 2,false);
								cri = cri.or(new Criteria(col, openTag + tmp.get(i) + "*", 2,false));
                            }
                            else{
								cri = cri.or(new Criteria(col, tmp.get(i) + "*", 2,false));
								cri = cri.or(new Criteria(col, openTag + tmp.get(i) + "*", 2,false));
                            }
                        }
                    }
                }
            } else if (cri_name.equals("6")) {
                // 6 matches a suffix, also right before the </div> tag.
                tmp = reportUtil.parseString(cd.value);
                if(tmp != null && tmp.size() == 1){
                    if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 2, false);
                    }else{
						cri = new Criteria(col, "*" + tmp.get(0), 2,false);
						cri = cri.or(new Criteria(col, "*" + tmp.get(0) + closeTag, 2,false));
                    }
                }else if(tmp != null){
                    int len = tmp.size();
                    for (int i = 0; i < len; i++) {
                        if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString)){
                            if(cri == null){
								cri = new Criteria(col, null, 2, false);
                            }
                            else{
								cri = cri.or(new Criteria(col, null, 2, false));
                            }
                        }
                        else{
                            if(cri == null){
								cri = new Criteria(col, "*" + tmp.get(i), 2,false);
								cri = cri.or(new Criteria(col, "*" + tmp.get(i) + closeTag, 2,false));
                            }
                            else{
								cri = cri.or(new Criteria(col, "*" + tmp.get(i), 2,false));
								cri = cri.or(new Criteria(col, "*" + tmp.get(i) + closeTag, 2,false));
                            }
                        }
                    }
                }
            }
        } else if ("Number".equals(type)) {
            if (cri_name.equals("7")) { // Is
                tmp = reportUtil.parseString(cd.value);
                // A single value with a colon is converted to milliseconds and one containing MB
                // to bytes; several values are compared as typed.
                if(tmp != null && tmp.size() == 1){
                    if(cd.value.indexOf(":") >= 0){
                        cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                    }
                    else if(cd.value.indexOf("MB") >= 0){
                        cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
                    }
                    if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 0);
                    }else{
						cri = new Criteria(col, cd.value, 0);
                    }
                }
                else if(tmp != null){
                    int len = tmp.size();
                    for (int i = 0; i < len; i++) {
                      if(cri == null){
						  cri = new Criteria(col, tmp.get(i), 0,false);
                      }
                      else{
						  cri = cri.or(new Criteria(col, tmp.get(i), 0, false));
                      }
                    }
                }
            } else if (cri_name.equals("8")) { //Is not
                tmp = reportUtil.parseString(cd.value);
                if(tmp != null && tmp.size() == 1){
                    if(cd.value.indexOf(":") >= 0){
                        cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                    }
                    else if(cd.value.indexOf("MB") >= 0){
                        cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
                    }
                    if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 1);
                    }else{
						cri = new Criteria(col, cd.value, 1);
                    }
                }else if(tmp != null){
                    int len = tmp.size();
                    for (int i = 0; i < len; i++) {
                      if(cri == null){
						  cri = new Criteria(col, tmp.get(i), 1);
                      }
                      else{
						  cri = cri.or(new Criteria(col, tmp.get(i), 1));
                      }
                    }
                }
				// is not always also matches empty rows.
				cri = cri.or(new Criteria(col, null, 0));
            } else if (cri_name.equals("contains")) {
                // Text-named operators also work on number columns through wildcards; start with
                // and end with wrap the pattern in single quotes.
                tmp = reportUtil.parseString(cd.value);
                cri = new Criteria(col, "*" + tmp.get(0) + "*", 2);	//No I18N
                for (int i = 1; i < tmp.size(); i++) {
					cri = cri.or(col, "*" + tmp.get(i) + "*", 2);	//No I18N
                }
            } else if (cri_name.equals("not contains")) {
                tmp = reportUtil.parseString(cd.value);
                cri = new Criteria(col, "*" + tmp.get(0) + "*", 3);	//No I18N
                for (int i = 1; i < tmp.size(); i++) {
					cri = cri.or(col, "*" + tmp.get(i) + "*", 3);	//No I18N
                }
            }else if (cri_name.equals("start with")) {
                tmp = reportUtil.parseString(cd.value);
                cri = new Criteria(col, "'" + tmp.get(0) + "*'", 2);	//No I18N
                for (int i = 1; i < tmp.size(); i++) {
					cri = cri.or(col, "'" + tmp.get(i) + "*'", 2);		//No I18N
                }
            } else if (cri_name.equals("end with")) {
                tmp = reportUtil.parseString(cd.value);
                cri = new Criteria(col, "'*" + tmp.get(0) + "'", 2);	//No I18N
                for (int i = 1; i < tmp.size(); i++) {
					cri = cri.or(col, "'*" + tmp.get(i) + "'", 2);		//No I18N
                }
            } else if (cri_name.equals("9")) {
                // The comparison operators convert the value the same way, then compare with their
                // own comparator codes.
                if (cd.value.indexOf(":") >= 0) {
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                } else if (cd.value.indexOf("MB") >= 0) {
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
                }
				cri = new Criteria(col, cd.value, 7);
            } else if (cri_name.equals("10")) {
                if (cd.value.indexOf(":") >= 0) {
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                } else if (cd.value.indexOf("MB") >= 0) {
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
                }
				cri = new Criteria(col, cd.value, 6);
            } else if (cri_name.equals("12")) {
                if (cd.value.indexOf(":") >= 0) {
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                } else if (cd.value.indexOf("MB") >= 0) {
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
                }
				cri = new Criteria(col, cd.value, 5);
            } else if (cri_name.equals("13")) {
                if (cd.value.indexOf(":") >= 0) {
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                } else if (cd.value.indexOf("MB") >= 0) {
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
                }
				cri = new Criteria(col, cd.value, 4);
            }
        } else if ("Date".equals(type)) {
            if (cri_name.equals("20")) { // Is
                if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
					cri = new Criteria(col, null, 0);
                }else{
					// parseDate gives the start and end of the typed date. is matches from start
					// to end and excludes 0 and null values, and the criteria's value is
					// overwritten with the start.
					Long[] temp = reportUtil.parseDate(cd.value, isCustomView, isOldCustomView);
					cri = new Criteria(col, temp[0], 4);
					cri = cri.and(col, temp[1], 6);
					Criteria scri = new Criteria(col, new Long(0), 1);
					scri = scri.and(col, null, 1);
					cri = cri.and(scri);
                    cd.value = temp[0].toString();
                }
            } else if (cri_name.equals("21")) { // Is not
                if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
					cri = new Criteria(col, null, 1);
                }else{
					// is not combines the two bounds with OR and also matches empty values.
					Long[] temp = reportUtil.parseDate(cd.value, isCustomView, isOldCustomView);
					cri = new Criteria(col, temp[0], 7);
					cri = cri.or(col, temp[1], 5);
					Criteria scri = new Criteria(col,null, 0);
					cri = cri.or(scri);
                    cd.value = temp[0].toString();
                }
            } else if (cri_name.equals("22")) {
                // The single-bound operators use parseDate's start (22, 25) or end (24, 23). 22
                // and 24 also exclude -1, all four exclude 0 and null, and a blank value gives no
                // criteria.
                if (cd.value != null && !cd.value.trim().equals("")) {
                    cd.value = reportUtil.parseDate(cd.value, isCustomView, isOldCustomView)[0].toString();
					cri = new Criteria(col, cd.value, 7);
					Criteria scri = new Criteria(col, new Long(0), 1);
					scri = scri.and(col, null, 1);
					scri = scri.and(col, new Long(-1), 1);
					cri = cri.and(scri);
				}	
			} else if (cri_name.equals("24")) {
                if (cd.value != null && !cd.value.trim().equals("")) {
                    cd.value = reportUtil.parseDate(cd.value, isCustomView, isOldCustomView)[1].toString();
					cri = new Criteria(col, cd.value, 6);
					Criteria scri = new Criteria(col, new Long(0), 1);
					scri = scri.and(col, null, 1);
					scri = scri.and(col, new Long(-1), 1);
					cri = cri.and(scri);
				}
            } else if (cri_name.equals("23")) {
                if (cd.value != null && !cd.value.trim().equals("")) {
                    cd.value = reportUtil.parseDate(cd.value, isCustomView, isOldCustomView)[1].toString();
					cri = new Criteria(col, cd.value, 5);
					Criteria scri = new Criteria(col, new Long(0), 1);
					scri = scri.and(col, null, 1);
					cri = cri.and(scri);
				}
            } else if (cri_name.equals("25")) {
                if (cd.value != null && !cd.value.trim().equals("")) {
                    cd.value = reportUtil.parseDate(cd.value, isCustomView, isOldCustomView)[0].toString();
					cri = new Criteria(col, cd.value, 4);
					Criteria scri = new Criteria(col, new Long(0), 1);
					scri = scri.and(col, null, 1);
					cri = cri.and(scri);
				}
            } else if (cri_name.equals("between")) {
                // between takes text of the form from to to, such as 5 to 9, and uses both parts
                // unchanged.
                String[] temp = cd.value.split(" to ");
				cri = new Criteria(col, temp[0], 4);
				cri = cri.and(col, temp[1], 6);
            }
        } else if ("Boolean".equals(type)) {
            // Boolean values are yes, no or the empty word, optionally in double quotes; is not
            // with yes or no also matches empty rows.
            if (cd.value != null && !cd.value.trim().equals("")) {
                if (cri_name.equals("18")) { // is
                    if ("yes".equals(cd.value) || "\"yes\"".equals(cd.value)) {
						cri = new Criteria(col, Boolean.TRUE, 0);
                    } else if ("no".equals(cd.value) || "\"no\"".equals(cd.value)) {
						cri = new Criteria(col, Boolean.FALSE, 0);
                    }
                    else if (noneString.equals(cd.value) || ("\""+noneString+"\"").equals(cd.value))
                    {
						cri = new Criteria(col, null, 0);
                    }
                } else if (cri_name.equals("19")) { // is not
                    if ("yes".equals(cd.value) || "\"yes\"".equals(cd.value)) {
						cri = new Criteria(col, Boolean.TRUE, 1);
						cri = cri.or(new Criteria(col,null, 0));
                    } else if ("no".equals(cd.value) || "\"no\"".equals(cd.value)) {
						cri = new Criteria(col, Boolean.FALSE, 1);
						cri = cri.or(new Criteria(col,null, 0));
                    }
                    else if (noneString.equals(cd.value) || ("\""+noneString+"\"").equals(cd.value))
                    {
						cri = new Criteria(col, null, 1);
                    }
                }
            }
        } else {
            throw new Exception("Unknown type !!!");
        }
        return cri;
    }

    private Join getJoin(Vector joinTables, int index) throws Exception {
        return getJoin(joinTables, index, false);
    }

    private Join getJoin(Vector joinTables, int index, boolean isFromAPI) throws Exception {
        return getJoin(joinTables, index, isFromAPI, new ArrayList());
    }

    /**
     * Turns join row index into a Join from the table whose alias is on the left of CRITERIA to
     * this row's table. For example, CRITERIA wo.REQUESTERID=req.USER_ID joins the wo row's table
     * on REQUESTERID to this table on USER_ID. Rows without = return null, and so do multi-value
     * submodules on API calls that no criteria or sort needs.
     */
    private Join getJoin(Vector joinTables, int index, boolean isFromAPI, ArrayList joinRequireSMList) throws Exception {
        int len;
        Row td = (Row) joinTables.get(index);
        String[] tmp_cri = td.get("CRITERIA").toString().split("=");
        if (isFromAPI && (Boolean) td.get("ISMULTIVALUE") && !joinRequireSMList.contains((Long) td.get("SUBMODULE_ID"))) {
            return null;
        }
        if (tmp_cri.length == 1) {
            return null;
        }
        Table ref = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());	//No I18N
        String[] refcols = { tmp_cri[1].substring(tmp_cri[1].indexOf('.') + 1) };
        String joinType = td.get("JOIN_TYPE").toString();	//No I18N
        Table base = null;
        String[] basecols = null;
        String base_alias = tmp_cri[0].substring(0, tmp_cri[0].indexOf('.')).trim();	//No I18N
        len = joinTables.size();
        for (int i = 0; i < len; i++) {
            td = (Row) joinTables.get(i);
            if (td.get("TABLE_ALIAS").toString().trim().equals(base_alias)) {
                break;
            }
        }
        base = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());	//No I18N
        basecols = new String[] { tmp_cri[0].substring(tmp_cri[0].indexOf('.') + 1) };
        return new Join(base, ref, basecols, refcols, getJoinType(joinType));
    }
    /**
     * Reads a request parameter holding a JDBC result column index, which is 1-based, and
     * describes that column for a summary band. A missing value or -1 gives null.
     */
    private ArrayList getSummaryColumn(HttpServletRequest req, String summaryName, ResultSetMetaData rsm) throws Exception {
        ArrayList cols = null;
        String col = req.getParameter(summaryName);
        if (col != null && !col.equals("-1")) {
            int column_index = Integer.parseInt(col);
            cols = new ArrayList(1);
            ColumnData cd = new ColumnData();
            cd.COLUMN_INDEX = column_index;
            cd.COLUMN_NAME = rsm.getColumnName(column_index);
            cd.DISPLAY_NAME = rsm.getColumnLabel(column_index);
            cd.DATA_TYPE = rsm.getColumnClassName(column_index);
            cols.add(cd);
        }
        return cols;
    }
	public ByteArrayOutputStream generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop) throws Exception{
		// Query report with the default customizer, not from a custom schedule.
		return generateSQLReport( req, reportTitle, recreate,  prop, new DefaultReportCustomizer(), false);
	}
	public ByteArrayOutputStream generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop, DefaultReportCustomizer rendererClass, boolean fromCustomSchedule) throws Exception{
		return (ByteArrayOutputStream)generateSQLReport( req, reportTitle,  recreate,  prop, rendererClass,  fromCustomSchedule, false, null, null);
	}
	public Object generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop, DefaultReportCustomizer rendererClass,  boolean fromCustomSchedule, boolean isApi, String query, Long reportId) throws Exception {
		// Adds API mode, an explicit query and a report id, with customSource false.
		return generateSQLReport(req, reportTitle, recreate, prop, rendererClass, fromCustomSchedule, isApi, query, reportId, false);
	}

    /**
     * Runs a user-written SQL report. It picks the design file, finds the SQL, rewrites it (dates,
     * sites, helpdesk criteria, old schema) and checks that it is read-only and free of reserved
     * tables. It then runs it on a read-only connection, builds or reuses a design from the result
     * metadata, fills it from the open result set and exports it. API calls get the prepared SQL
     * string instead. Failures set an error request attribute and are rethrown, and saved reports
     * are logged to the success or failure HTML file.
     */
    public Object generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop, DefaultReportCustomizer rendererClass, boolean fromCustomSchedule, boolean isApi, String query, Long reportId, boolean customSource) throws Exception {

        Boolean isInternalQuery = prop.containsKey("is_internal_query") ? (Boolean) prop.get("is_internal_query") : Boolean.FALSE;
        Boolean is_from_flexi_export = prop.containsKey("is_from_flexi_export") ? (Boolean) prop.get("is_from_flexi_export") : Boolean.FALSE;

        if (prop.get("user_id") != null) {
            // A user_id property replaces the instance's user, so every later key and path uses
            // it.
            userId = Long.parseLong(prop.get("user_id").toString());
        }

        long system_userID = ServiceDeskUtil.getInstance().getSystemUser();
        // Only the system user, internal queries, flexi exports and users with the
        // CreateQueryReport role may run free SQL.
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

        // The file prefix keeps design variants apart: query_ for all-pages exports and customsch_
        // for custom schedules, so report 12 exported in full uses 12query_.jasper.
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

            // Print previews always use temp.jasper. Recreating with no existing design, or having
            // no id, also uses temp.jasper; otherwise the report's own design is used.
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

            // Query sources, first found wins: the argument, the query request parameter, the
            // stored "_qreport_query" (only without an SQL_QUERY property), the saved report SQL,
            // then SQL_QUERY. API calls with none get SDPAPIException 4001.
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

            // Trims, strips non-printable characters and one trailing semicolon, so SELECT 1;
            // becomes SELECT 1.
            query = query.trim();
            query = ReportUtil.getInstance().removeNonPrintableCharacters(query);

            if (query.endsWith(";")) {
                query = query.substring(0, query.length() - 1);
            }

            // Empty SQL without a report id sets an Invalid query error attribute and returns
            // null.
            if (((query == null) || (query.trim().equals(""))) && (reportId == null)) {
                if (req != null) {
                    req.setAttribute("error", "Invalid query");
                }
                return null;
            }

            // The SQL as typed is kept for the log files and for detecting the group column.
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
            
            // Audit history tables need the SDAdmin role; the test is a plain substring match on
            // the lowercased SQL.
            if((queryInLowerCase.contains("adminaudithistory") || queryInLowerCase.contains("adminaudithistorydiff")) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                throw new Exception("You do not have enough privilege to query either AdminAuditHistory or AdminAuditHistoryDiff tables");
            }

            ReportUtil.getInstance().setUserReportProperties((this.userId + "_qreport_query"), query);

            // From here on the SQL used is the one returned by ReportStabilityUtil.
            query = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(this.userId, ReportStabilityUtil.Operation.GENERATE_QUERY_REPORT, req == null);

            if (ServiceDeskUtil.isMSPOrSCP()) {
                query = ReportUtil.getInstance().parseReportQuery(this.userId, query);
            }

            Properties sprop = null;
            // User SQL gets date criteria columns and dates filled in, ## turned into commas, site
            // restrictions put in place of <SITE_CRITERIA>, and date columns extracted. sprop
            // keeps the rewritten SQL together with the date column indexes and formats the design
            // uses.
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
                // User SQL runs on a read-only database user. The first time on the bundled
                // database, table access is revoked and the config flag is set. An "already
                // exists" error is taken to mean the user is there, so the flag is set and the
                // connection retried; any other failure stops the report.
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

                // The two ints are the JDBC result set type and concurrency. The result must be
                // scrollable because it is rewound with beforeFirst after a peek.
                stmt = conn.createStatement(1005, 1007);

                // Tells the database which helpdesk the session belongs to: a local setting on
                // PostgreSQL, otherwise a session context value for version numbers above 12 and
                // CONTEXT_INFO below that. If that fails, createMSSQLFunctions is called and the
                // run continues.
                if ("postgres".equals(dbserver)) {
                    stmt.execute("SET LOCAL sdp.helpdeskid = " + MDHThreadLocal.getHelpdesk());
                } else {
                    String dbVersion = DBUtilities.getInstance().getDbVersion();
                    Long sqlVersion = 10L;
                    if (dbVersion != null) {
                        // The version number is read from its first two characters, so 15.0.2000
                        // gives 15; without a version it stays 10.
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
                        // User SQL must pass FilterReadOnlyQueries.isReadOnly, or it fails with
                        // the localized invalid-query message.
                        if (!FilterReadOnlyQueries.isReadOnly(query)) {
                            throw new Exception(invalidQueryMessage);
                        }
                    }

                    // Helpdesk criteria are added and formulas encoded before the SQL runs.
                    helpdeskQuery = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query);

                    Integer level = (Integer) ReportUtil.getInstance().getUserReportProperties((userId + "_report_complexity_level"));
                    helpdeskQuery = FormulaEncoder.encode(helpdeskQuery);

                    try {
                        // The old-schema rewrite is tried for unsaved SQL. A saved report gets it
                        // only when both id lists are loaded and its id is in neither, so each
                        // saved report is rewritten and logged once.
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

                    // Reserved tables are blocked two ways: the parsed FROM tables are compared
                    // case-insensitively with the list, and each name is searched for as a word in
                    // the SQL text.
                    if (!isInternalQuery && !is_from_flexi_export) {
                        ArrayList<String> tableList = ReportUtil.getInstance().initReservedTableList();
                        ArrayList<String> internalTables = ReportUtil.getInstance().getInternalReservedTables();
                        tableList.addAll(internalTables);

                        statement = (SelectQueryStatement) new SwisSQLAPI(query).parse();
                        // FromTableFetcher keeps its tables in shared static state, which is
                        // cleared before each parse.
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
                            // Matches the name as a whole word, case-insensitively, when no later
                            // word on the same line starts with it, since the dot does not cross
                            // line breaks. For example, reserved AaaUser matches in from AaaUser u
                            // but not in from aaausers.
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

                    // API callers get the prepared SQL without running it.
                    if (isApi) {
                        return helpdeskQuery;
                    }

                    try {
                        rs = ReportUtil.executeReportQuery(helpdeskQuery, stmt);
                    } catch (Exception exception) {
                        // A permission error reconfigures the read-only user and runs the SQL once
                        // more.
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
                    
                    // Maps each select position that is a single plain column to its table and
                    // column; positions are 1-based and count every select item. [] or "" quotes
                    // are removed and aliases are resolved, and the design uses the map for links.
                    // Failures here are only logged.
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

                    // A successful rewritten query is logged to the success file, which also saves
                    // the rewritten SQL into the report.
                    if(reportId != null && isQueryChanged)
                        addInFile(true, reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery);

                } catch (Exception e) {
                    logger.log(Level.INFO, "Query Report :: ", e);
                    // A PostgreSQL cancel from the time limit becomes ReportException 70004 with
                    // the sdp.reports.reportGenerationTimedOut message.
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

                // Peeks at the first row and rewinds, so the fill reads from the start.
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
                    // An existing design is reused unless recreate is set; otherwise one is built
                    // from the result's metadata and compiled to jasper_file.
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
                            // A replace_null_as property overrides the report setting.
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
                        // Date column indexes and formats come from the rewritten SQL, or from the
                        // properties for internal queries.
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
                        // The group column is derived from the SQL as typed, and only when no
                        // SQL_QUERY property is given.
                        if (prop.getProperty("SQL_QUERY") == null) {
                            group_column = ReportUtil.getGroupColumn(oldQuery, rsm);
                        }
                        // Summary columns come from the qcount, qsum, qavg, qmin and qmax request
                        // parameters.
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

                    // The fill reads the open result set through a data source, so it must run
                    // before the finally block below closes it. MSP list-view exports with a
                    // column transformer use SDCustomDataSource.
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

                    // The connection argument is null because the rows come from the data source.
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

            // Stored as a Long, which is the type getQNumberOfPages casts to.
            noOfPagesForQ = print.getPages().size();

            ReportUtil.getInstance().setUserReportProperties((this.userId + "_noOfPagesForQ"), new Long(this.noOfPagesForQ));
            boolean isCSVXLS = false;

            if (print == null) {
                throw new Exception("Unable to generate html file!!!");
            }
            Exporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);

            boolean noHeader = prop.containsKey("no_header") ? ((Boolean) prop.get("no_header")).booleanValue() : false;
            // The header is removed when no_header is set, or for listed formats on export,
            // scheduled export and list-view export.
            if (noHeader || (((ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString()).contains(report_type.toLowerCase() + ",")) && (("export".equals(prop.getProperty("module"))) || ("schedule_export".equals(prop.getProperty("module"))) || fromListViewExport))) {
                exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
            }
            // On-screen paged runs export page 0 only.
            if ((prop.getProperty("EXPORT_ALL_PAGES") == null) && (req != null) && (noOfPagesForQ > 0)) {
                exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
            }

            exporter.exportReport();

            // Stores the parameters and the print for paging, except for full exports and print
            // previews.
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


	/**
	 * Appends one row to the success or failure HTML log and records the id in memory so the
	 * old-schema rewrite is not tried again for that report. A successful rewrite also updates the
	 * stored SQL. Errors while writing are only logged.
	 */
	private void addInFile(boolean isSucceed, Long reportId, String reportTitle, String oldQuery, String updatedQuery, String helpdeskQuery) throws Exception {
		String fileName = isSucceed? "SucceedQuery.html":"FailedQuery.html";
		File file = new File(this.logFolderPath+File.separator+fileName);
		// The size is whole megabytes, so a 5.9 MB file stays and one of 6 MB or more is deleted
		// and started again.
		int fileLength = (int) (file.length() / (1024*1024));
		if(fileLength > 5) {
			file.delete();
		}
		if(isSucceed) {
			if(succeedQueryReportId==null) {
				succeedQueryReportId = new LinkedList<Long>();
			}
			succeedQueryReportId.add(reportId);
			if(updatedQuery!=null) {
				updateReportQuery(reportId, updatedQuery);
			}
		}
		else {
			if(failedQueryReportId==null) {
				failedQueryReportId = new LinkedList<Long>();
			}
			failedQueryReportId.add(reportId);
		}
		boolean fileExists = file.exists();
		FileWriter writer=null;
		try {
			String helpdeskName = (String)MDHSettings.getInstance().getHelpdeskDetails().get(MDHThreadLocal.getHelpdesk());
			// A new file gets the page header, the column header row and this entry, with </table>
			// on a line of its own.
			if(!fileExists) {
				writer=new FileWriter(file);
				String title = isSucceed? "Succeeded Queries":"Failed Queries";
				String html ="<html><head><title>"+file.getName()+"</title></head><body><center><h2>"+title+"</h2></center>\n"
						+ "<table border ='1'>\n"
						+ "<tr><th>\nReport ID</th><th>Report Title</th><th>Portal Name</th><th>Old Query</th><th>Updated Query</th><th>Helpdesk Query</th><th>Time</th></tr>\n"
						+ getHTMLEntry(reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery, helpdeskName)
						+  "</table>\n"
						+  "</body>\n"
						+  "</html>";
				writer.write(html);
			}
			else {
				// An existing file is rewritten with the new entry inserted before the line
				// </table>, which relies on that tag being on its own line.
				BufferedReader reader = new BufferedReader(new FileReader(file));
				StringBuilder builder = new StringBuilder();
				String line = null;
				while((line = reader.readLine()) != null) {
					if("</table>".equals(line)) {
						builder.append(getHTMLEntry(reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery, helpdeskName));
					}
					builder.append(line).append("\n");
				}
				writer=new FileWriter(file,false);
				writer.write(builder.toString());
				reader.close();
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Report :: Exception occured while adding HTML entry", e);
		}
		finally {
			if(writer != null) {
				try {
					writer.close();
				}
				catch(Exception e) {
					logger.log(Level.INFO, "Report :: Exception occured while closing file", e);
				}
			}
		}
	}

	/**
	 * Each value is HTML-encoded, and the id cell sits on its own line after <tr>, which is the
	 * layout loadFromHTMLFile reads.
	 */
	private String getHTMLEntry(Long reportId, String reportTitle, String oldQuery,  String updatedQuery, String helpdeskQuery, String helpdeskName) {
		SimpleDateFormat sdf =new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String entry = "<tr>\n"
				+ "<td>"+IAMEncoder.encodeHTML(String.valueOf(reportId))+"</td>\n"
				+ "<td>"+IAMEncoder.encodeHTML(reportTitle)+"</td>\n"
				+ "<td>"+IAMEncoder.encodeHTML(helpdeskName)+"</td>\n"
				+ "<td>"+IAMEncoder.encodeHTML(oldQuery)+"</td>\n"
				+ "<td>"+IAMEncoder.encodeHTML(updatedQuery)+"</td>\n"
				+ "<td>"+IAMEncoder.encodeHTML(helpdeskQuery)+"</td>\n"
				+ "<td>"+ReportUtil.getInstance().getCurrentTimeStamp()+"</td>\n"
				+ "</tr>\n";
		return entry;
	}

	/**
	 * Loads each list once per instance; later calls keep the lists in memory.
	 */
	private void loadSuccessAndFailedReportIds() throws Exception {
		try {
			if(succeedQueryReportId==null) {
				succeedQueryReportId = loadFromHTMLFile(new File(this.logFolderPath+File.separator+"SucceedQuery.html"));
			}
			if(failedQueryReportId==null) {
				failedQueryReportId = loadFromHTMLFile(new File(this.logFolderPath+File.separator+"FailedQuery.html"));
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Report :: Exception occured while loading IDs from HTML file", e);
			throw e;
		}
	}

	/**
	 * Collects report ids from rows written by getHTMLEntry: after a line that is exactly <tr>, a
	 * following <td>id</td> line gives the id, so <td>42</td> gives 42. The header row starts with
	 * <tr><th> and is skipped, and a missing file gives an empty list.
	 */
	private LinkedList<Long> loadFromHTMLFile(File file) throws Exception {
		LinkedList<Long> reportIdList = new LinkedList<Long>();
		if(!file.exists()) {
			return reportIdList;
		}
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = reader.readLine();
		while(line != null) {
			if("<tr>".equals(line)) {
				line = reader.readLine();
				if(line.startsWith("<td>")) {
					String id = line.substring(4, line.length()-5);
					reportIdList.add(Long.parseLong(id));
				}
			}
			else {
				line = reader.readLine();
			}
		}
		reader.close();
		return reportIdList;
	}

	/**
	 * Updates the reported report query in report table
	 * @param reportId
	 * @param query Reported correct query
	 * @throws Exception
	 */
	private void updateReportQuery(Long reportId, String query) throws Exception {
		// Writes the rewritten SQL into every query column that already holds a value, through
		// MDHSettings across helpdesks.
		Criteria criteria = new Criteria(Column.getColumn("CustomReportQuery", "REPORTID"), reportId, QueryConstants.EQUAL);
		DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData("CustomReportQuery", criteria);
		Row row = dataObject.getRow("CustomReportQuery", (Criteria) null);
		if(row != null) {
			String[] columnNames = new String[] { "REPORT_QUERY", "REPORT_QUERY_MSSQL", "REPORT_QUERY_POSTGRESQL" };
			for(int rowIter = 0; rowIter < columnNames.length; rowIter++) {
				if(row.get(columnNames[rowIter])!= null) {
					row.set(columnNames[rowIter],query);
				}
			}
			dataObject.updateRow(row);
		}
		MDHSettings.getInstance().updateAllHelpdeskData(dataObject);
	}

	/**
	 * For users with the Restrict site access role, builds an SQL fragment limiting
	 * ResourceLocation.SITEID to the user's sites. It starts with AND when the SQL contains where
	 * and with WHERE otherwise. The Resources not in any site role also allows rows without a
	 * site. Other users, and any error, get an empty string.
	 */
	private String getSiteCriteria(String query) throws Exception
	{

		String criteria = "";

		try
		{
			if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access",userId)) 
			{

				Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
				List restrictedSites = new ArrayList();
				Iterator it = siteDetails.keySet().iterator();

				while (it.hasNext()) 
				{
					restrictedSites.add(it.next().toString());
				}

				criteria = " WHERE ";

				if(query.toLowerCase().indexOf(" where ") >=0) 
				{
					criteria = " AND ";
				}

				if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", userId)) 
				{
					criteria = criteria + " (ResourceLocation.SITEID IS NULL";
					// The list text [3, 5] loses its brackets, giving ResourceLocation.SITEID IN
					// (3, 5).
					criteria = criteria + " OR ResourceLocation.SITEID IN (" + restrictedSites.toString().substring(1, restrictedSites.toString().length()-1)+"))";
				}
				else 
				{
					criteria = criteria + " ResourceLocation.SITEID IN (" + restrictedSites.toString().substring(1, restrictedSites.toString().length()-1)+")";
				}
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}

		return criteria;
	}

	/**
	 * LEFT maps to 1 and INNER to 2 for the Join constructor; null or any other value throws
	 * "Specified join not applicable !!!".
	 */
	private int getJoinType(String joinType) throws Exception
	{
		int type = 2;
		if((joinType!=null) &&("LEFT".equals(joinType.trim())))
		{
			type = 1;
		}
		else if((joinType != null) && ("INNER".equals(joinType.trim()))){
			type = 2;
		}
		else {
			throw new Exception("Specified join not applicable !!!");
		}
		return type;
	}

	// Collects the column ids of the report's criteria
	private ArrayList getCriteriaColumnIds()
	{
		// Ids in criteria order with duplicates kept; the list is empty when no criteria are
		// stored.
		ArrayList columnIds = new ArrayList();

		CriteriaDetails cd = null;
		ArrayList criteriaDetails = getCriteriaDetails();

		if(criteriaDetails != null)
		{

			for(int i=0;i<criteriaDetails.size();i++)
			{
				cd = (CriteriaDetails) criteriaDetails.get(i);
				columnIds.add(cd.columnID);
			}
		}

		return columnIds;
	}

	/**
	 * Adds all of source to target and returns target itself, so the caller's list is changed.
	 */
	private ArrayList append(ArrayList target, ArrayList source) {
		for(int i=0;i<source.size();i++) {
			target.add(source.get(i));
		}
		return target;
	}

	// Returns the name of the selected report module
	protected String getSelectedModuleName() throws Exception
	{
		// Returns null when the module has no row.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
		Column column = Column.getColumn("Report_Modules", "MODULE_ID");
		Criteria cri = new Criteria(column, getModuleID(), QueryConstants.EQUAL);

		sql.setCriteria(cri);
		Iterator it;
		Row userRow;
		String parent_id = null;
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("Report_Modules"))
		{
			it = dObject.getRows("Report_Modules");    		   				
			if (it.hasNext()) 
			{
				userRow=(Row)it.next();
				return (String)userRow.get("MODULE_NAME");
			}
		}

		return null;
	}

	/**
	 * Builds the chart for a dashboard widget from the stored settings. getQuery supplies the
	 * chart SQL, and a predefined date range is written into it. With chart properties, the query
	 * runs and the chart data goes either to the widgetData request attribute, returning null, or
	 * to an image path set as report_image. Otherwise the report_file property is returned. The
	 * request is read for widget size and mode, so callers pass one.
	 */
	public String generateChartForWidget(HttpServletRequest request,Properties prop) throws Exception
	{
		Locale locale = null ;
		if(request !=null)
		{
			locale = ResourcesUtil.getInstance().getLocale(request);
		}
		else
		{
			locale = ResourcesUtil.getInstance().getLocale(userId);
		}
		
		String report_query =null;
		String chart_query = null;
		
		long module_id = getModuleID();
		Hashtable qry = getQuery(locale,Boolean.FALSE.booleanValue(),Boolean.FALSE.booleanValue(),Boolean.FALSE.booleanValue(),Boolean.FALSE.booleanValue(),Boolean.TRUE.booleanValue());
		report_query = (String) qry.get("report_query");
		ReportUtil.getInstance().setUserReportProperties(userId+"_query",report_query);	
		chart_query = (String) qry.get("chart_query");
		
		if(chart_query != null){
			ReportUtil.getInstance().setUserReportProperties(userId+"_chart_query",chart_query);
		}
		HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(module_id),locale);	
		JSONObject graph_dt = null;
		Map map = new LinkedHashMap();
		map.put("title" , getReportTitle());
		Long dateFilterColumn = getDateFilterColumn();
		String preDateFilterType = getPreDateFilterType();
		if(dateFilterColumn != null && "predefined".equals(preDateFilterType)){
			String filter_type = ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
			filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
			ArrayList dateRange = ReportUtil.getInstance().getFromToDate(filter_type);
			map.put("fromdate", dateRange.get(0));
			map.put("todate", dateRange.get(1));
			if(chart_query != null){
				chart_query = replaceDate(chart_query , dateRange);
			}
		}
		String out_file = prop.getProperty("report_file");
		HashMap chartProperties = getChartProperties();
		if(chartProperties != null && chartProperties.size() > 0)
		{			
			ResultSet rs = null;
			Connection conn = null;
			try
			{	
				conn = DBUtilities.getInstance().getConnection("Generate report");
				Integer level = (Integer)ReportUtil.getInstance().getUserReportProperties(userId+"_report_complexity_level");
				rs = ReportUtil.executeReportQuery(chart_query,conn);
				// Width and height parameters are passed on only when they parse as numbers; bad
				// values are printed and skipped.
				prop.setProperty("IS_WIDGET_CHART","true");
				if(request.getParameter("widget_width")!=null)
				{
					try
					{
						Long widthWidth = new Long(request.getParameter("widget_width"));
						prop.setProperty("WIDGET_WIDTH",String.valueOf(widthWidth));
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				if(request.getParameter("widget_height")!=null)
				{
					try
					{
						Long widthHeight = new Long(request.getParameter("widget_height"));
						prop.setProperty("WIDGET_HEIGHT",String.valueOf(widthHeight));
					}
					catch (Exception ex){
						ex.printStackTrace();
					}
				}
				String reportId = null;
				// Widgets get the chart JSON. Other callers get an image path under
				// inlineimages/dashimg/<userId>/<reportId>.png, whose directory and file are
				// marked for deletion when the JVM exits.
				if("true".equals(request.getParameter("isWidget")))
				{
					prop.setProperty("isWidget","true");
				}
				else
				{
					String chart_file = SDDataManager.getInstance().getRootDir()+"inlineimages";
				 	reportId = prop.getProperty("reportId");
					if(!new File(chart_file+File.separator+"dashimg").isDirectory()){
						new File(chart_file+File.separator+"dashimg").mkdirs();
					}
					if(!new File(chart_file+File.separator+"dashimg"+File.separator+userId).isDirectory()){
						File userDir = new File(chart_file+File.separator+"dashimg"+File.separator+userId);
						userDir.mkdirs();
						userDir.deleteOnExit();
					}
	
					chart_file = chart_file+File.separator+"dashimg"+File.separator+userId+File.separator+Long.parseLong(reportId)+".png";
					File chartImage = new File(chart_file);
					chartImage.deleteOnExit();
					prop.setProperty("CHART_FILE_NAME",chart_file);
				}
				
				graph_dt = DataConstructor.getInstance().constructChartData(rs, colDetails,getChartProperties(),false,true,locale,Long.valueOf(prop.getProperty("reportId")),ReportUtil.getInstance().isListViewEnabledForCharts(Long.valueOf(module_id)));
				if(graph_dt != null)
				{
					if(prop.containsKey("isWidget"))
					{
						request.setAttribute("widgetData",graph_dt);
						return null;
					}
					else
					{
						String chart_file_name = "/inlineimages/dashimg/"+userId+"/"+reportId+".png";
						// The time suffix makes each image URL distinct, so browsers fetch the new
						// chart instead of a cached one.
						request.setAttribute("report_image", chart_file_name+"?"+System.currentTimeMillis());
					}
				}
			}
			finally
			{
				DBUtilities.closeQuietly(rs);
				DBUtilities.closeQuietly(conn);
			}
		}		
		return out_file;
	}
	
	/**
	 * Returns a new virtualizer for one fill: an in-memory gzip virtualizer when the Report global
	 * setting read here is "true", otherwise a file virtualizer that swaps pages into the reports
	 * directory. 100 is the JasperReports maxSize, the number of pages kept in memory. Callers own
	 * the virtualizer and discard its pages when done.
	 */
	public static JRVirtualizer getVirtualizer() throws Exception
	{
		String useReportPerformanceFix = GlobalConfigUtil.getInstance().getGlobalConfigValue("UseReportPerformanceFix","Report");
		JRVirtualizer virtualizer = null;
		if(useReportPerformanceFix.equals("true"))
		{
			virtualizer =  new JRGzipVirtualizer(100);
		}
		else
		{
			virtualizer = new JRFileVirtualizer(100, SDDataManager.getInstance().getRootDir()+"reports");
		}
		return virtualizer;
	}
	
	/**
	 * Returns SQL that decrypts an encrypted column and turns an empty result into NULL.
	 * PostgreSQL uses pgp_sym_decrypt with the key tag and cipher from the product configuration,
	 * and SQL Server a certificate-based decryption.
	 */
	private String getDecryptFunction(TableColumn tc) throws Exception
	{
		String reservedDecrytFunction = null;
		Column colName = Column.getColumn(tc.tableAlias,tc.columnName);
		String dbServer  = ReportUtil.getInstance().getActiveDBServer();
		if(colName != null)
		{
			String decrytFunction  = null;
			if("postgres".equals(dbServer))
			{
				HashMap productConfig = new BackUpRestorePasswordProvider().getProductConfig();
				String ecTag = (String)productConfig.get("ecTag");
				String cipher = (String) productConfig.get("cipher");
				decrytFunction = "pgp_sym_decrypt("+colName+",'"+ecTag+"','cipher-algo="+cipher+"')";
			}
			else if("mssql".equals(dbServer))
			{
				decrytFunction = " convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('ZOHO_CERT'),NULL,"+colName+"))";
			}
			reservedDecrytFunction = "CASE WHEN "+decrytFunction+"= '' THEN NULL ELSE "+decrytFunction+" END";
		}
		return reservedDecrytFunction;
	}

	/**
	 * Builds a COALESCE select column for the given table column; numeric columns are cast to text
	 * and encrypted columns are decrypted first. The result is wrapped in summary_by when given.
	 */
	private Column getCoalesceFunction(TableColumn tc, boolean isNumericColumn, String summary_by, String def_value) throws Exception
	{
		Column col = null;
		try
		{
			if(isNumericColumn)
			{
				// For example, COUNT(COALESCE(RTRIM(CAST(t.c AS NCHAR(30))), '0')); the bar chart
				// GROUP BY rebuild in getQuery unwraps this nesting back to t.c.
				col  = Column.createFunction("CAST",new Object[] { Column.getColumn(tc.tableAlias, tc.columnName), new Function.ReservedParameter("NCHAR(30)") });
				col = Column.createFunction("RTRIM",new Object[] {col});
				col = Column.createFunction("COALESCE",new Object[] { col, def_value});
				if(summary_by != null)
				{
					col = Column.createFunction(summary_by,new Object[] { col });
				}
				col.setType(2000);	
				col.setColumnAlias(tc.displayName);
			}
			else
			{
				//Checking for encrypted data
				String columnDataType = MetaDataUtil.getTableDefinitionByName(tc.tableName).getColumnDefinitionByName(tc.columnName).getDataType();
				// SCHAR columns hold encrypted data, as read from the table metadata, and are
				// decrypted before COALESCE.
				if("SCHAR".equals(columnDataType))
				{
					String param = getDecryptFunction(tc);
					if(param == null)
					{
						throw new Exception("Exception while retrieving decrypt function for encrypted values from the database");
					}
					col  = Column.createFunction("COALESCE",new Object[] { new Function.ReservedParameter(param), def_value});
				}
				else
				{
					col  = Column.createFunction("COALESCE",new Object[] { Column.getColumn(tc.tableAlias, tc.columnName), def_value});
				}
				if(summary_by != null)
				{
					col = Column.createFunction(summary_by,new Object[] { col });
				}
				col.setType(2000);
				col.setColumnAlias(tc.displayName);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, "Report :: Exception is getting while constructing the coalesce function {0}",ex);
			throw ex;
		}
		return col;
	}
	/**
	 * PARENT_ID of the module, or null when the module has none or has no row.
	 */
	public Long getParentModuleId(Long moduleId) throws Exception
	{
		Criteria crit1 =new Criteria(new Column("Report_Modules" ,"MODULE_ID"), moduleId , QueryConstants.EQUAL);
		Row reportRow = DataAccessUtil.getInstance().get("Report_Modules" , crit1).getRow("Report_Modules");

		Long parentId  = null;
		if(reportRow != null)
		{
			parentId = (Long)reportRow.get("PARENT_ID");
		}
		return parentId;

	}

	/**
	 * Puts one custom data source per sub-report into the map as subdatasource_<id>, skipping
	 * sub-reports without one. The report id comes from getReportId for the module.
	 */
	public void setDataSources(Map map , Long[] subReportIds , Long moduleID)throws Exception
	{
		if(subReportIds != null)
		{
			long reportId = getReportId(null, moduleID);
			for(int i=0 ;i<subReportIds.length ; i++)
			{
				long subreportId = subReportIds[i];
				JRDataSource subDataSource = ReportUtil.getInstance().getCustomDataSource(reportId,subreportId,(HashMap)map);
				if (subDataSource != null) 
				{
					map.put("subdatasource_"+subreportId, subDataSource);
				}
			}
		}
	}

	/**
	 * Loads the metrics grouping columns in GROUP_ORDER and pads them with -1 to five entries, so
	 * rows 12 and 15 give [12, 15, -1, -1, -1]. When the result has no grouping table nothing is
	 * stored, and more than five rows are kept as they are.
	 */
	private void setMetricsReportGrouping(Long reportId) throws Exception
	{		
		SelectQueryImpl sql = APIReportData.getInstance().getBaseTableAsJoinInSQ("CustomReport_Grouping", "REPORTID");	
		Column column1 = new Column("CustomReport_Grouping" ,"REPORTID");
		Criteria cri = new Criteria(column1,reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(new Column("CustomReport_Grouping","*"));
		sql.addSortColumn(new SortColumn("CustomReport_Grouping", "GROUP_ORDER", true));

		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		Row groupRow;
		Long columnId;
		if(dObject.containsTable("CustomReport_Grouping"))
		{
			ArrayList groupCols = new ArrayList(5);
			Iterator<Row> groupIter = dObject.getRows("CustomReport_Grouping");
			int i=0;
			while(groupIter.hasNext())
			{
				groupRow = groupIter.next();
				columnId = (Long)groupRow.get("COLUMN_ID");
				groupCols.add(columnId);
			}
			for(int j=groupCols.size();j<5;j++){
				groupCols.add(new Long(-1));
			}
			setMetricsGroupColumns(groupCols);
		}
	}
}
