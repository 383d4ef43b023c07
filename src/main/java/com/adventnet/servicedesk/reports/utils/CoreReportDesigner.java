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

public class CoreReportDesigner {

	private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());

	/**
	 * Page size for report virtualization; the unit is not fixed here.
	 */
	public static final int VIRTUALIZER_MAX_SIZE = 100;
	/**
	 * 31457280 = 30 x 1024 x 1024, which is thirty RESPONSE_DATA_CHUNK_SIZE chunks.
	 */
	public static final int MAX_INLINE_REPORT_SIZE = 31457280;
	/**
	 * 1048576 = 1024 x 1024.
	 */
	public static final int RESPONSE_DATA_CHUNK_SIZE = 1048576;
    
    private Long userId = null;
	private ArrayList<Long> hrefids = new ArrayList<Long>();
	private boolean pageSummary=false;
	private boolean summaryOnly=false;
	private boolean retainDateFormat=false;
	private String rquery=null;
	private int noOfPages=0;
	private int noOfPagesForQ=0;
	private Properties prop=null;
	private LinkedList<Long> failedQueryReportId = null;
    private LinkedList<Long> succeedQueryReportId = null;
    private JSONObject uerAdditionalfields = null;
    /**
     * Read once per instance, when the designer is constructed.
     */
    private String logFolderPath = SDDataManager.getInstance().getLogDir();
    private String openTag = "<div>";
    private String closeTag = "</div>";
    
	
	public CoreReportDesigner(){
		
	}
    
    public CoreReportDesigner(Long userId) {
        this.userId = userId;
    }
    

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
	 * Returns 0 when nothing is stored for this user. With a null userId the key becomes
	 * "null_noOfPagesForQ", because string concatenation turns null into "null".
	 */
	public long getQNumberOfPages()
	{
		long pageSize=0;

		// The stored value must be a Long, or this cast throws ClassCastException.
		Long pages= (Long)ReportUtil.getInstance().getUserReportProperties(this.userId+"_noOfPagesForQ");
		if(pages!=null)
		{
			pageSize=pages;
		}
		return pageSize;
	}
	
	/**
	 * Loads only what a report view needs. Type 2 stops after the type is set. Types 3 and 4 load
	 * only date-filter data. Types 1 and 5 also load display columns, and only type 1 loads chart
	 * settings.
	 */
	public void fetchNarrowData(Long reportId, Locale loc) throws Exception {

    	APITabularReportData tReportData = APITabularReportData.getInstance();
		HashMap hash = tReportData.getReportInformation(reportId);
		long chartId = 0;
		// CHART_ID goes through toString, so any numeric type parses; chartId stays 0 when the
		// column is absent.
		if(hash.get("CHART_ID") != null)
		{
			chartId = Long.parseLong(hash.get("CHART_ID").toString());
		}
       	setModuleID((Long)hash.get("MODULE_ID"));
		String rn = (String)hash.get("REPORT_NAME");
		String rt = (String)hash.get("REPORT_TITLE");
		SDResourceBundle bnd = new SDResourceBundle(loc);
		// A failed bundle lookup is ignored, so the stored title or name is kept as it is.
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
		setDisplayColumnList(tReportData.getDisplayColumns(reportId, false));
		if("1".equals(reportTypeId))
		{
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
	    tReportData.setDateFilterData(reportId,this);
   }

	/**
	 * Sub-report ids double as the display column list, and both are set only when at least one
	 * sub-report exists.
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
		// Ids arrive sorted by DISPLAY_ORDER, so the array keeps display order.
		ArrayList dc = getSubReportIDs(reportId);
		int len = dc.size();
		if(len>0)
		{
			Long[] tmp = new Long[len];
			for(int i=0; i<len; i++)
			{
				tmp[i] = new Long(dc.get(i).toString());
			}
			setSubReportIds(tmp);
			setDisplayColumnList(tmp);
		}
		// Uses this class's own date-filter loader, passing a null form.
		setDateFilterData(reportId, (SummaryReportHandlerForm)null);
	}

    public void fetchAllData(Long reportId, Locale loc) throws Exception {
       	fetchAllData(reportId, loc, null);
    }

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
		// Characters are replaced before the bundle lookup, so the lookup key is the replaced
		// text.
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

       // A missing REPORTTYPE_ID throws NullPointerException here.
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
        if(!"8".equals(reportTypeId)){
    		Long groupColumn =(Long)tReportData.getGroupColumn(reportId,false);
            // A null group column stays null, and no group column is set.
            Long groupColumnId = groupColumn == null ? null : Long.valueOf(Long.parseLong(groupColumn.toString()));
            if(groupColumnId != null)
                setTabularGroupColumn(groupColumnId);
        }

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
     * Falls back to SurveyIDForReports when MigratedSurveyID is null or blank. Errors are printed
     * and swallowed, so the result may be null.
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

	public void editQReport(Long reportId, Locale loc) throws Exception {
	    HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
	    // The report query is cached under "<userId>_qreport_query" before the other fields are
	    // read.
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
		// IS_PUBLIC goes through toString, so both Boolean true and the string "true" mean public;
		// a missing value throws NullPointerException.
		if("true".equals(hash.get("IS_PUBLIC").toString()))
		{
			setReportVisibility("public");
		}
		else
		{
			setReportVisibility("private");
        }
	}

	public void editSummaryReport(Long reportId, Locale loc) throws Exception {
    	// Per-user cached properties are cleared first, so values from an earlier report do not
    	// carry over.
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
				// The list holds Longs, because getSubReportIDs casts each SUBREPORT_ID.
				tmp[i] = (Long)dc.get(i);
			}
            setSubReportIds(tmp);
		}
        reportData.setDateFilterData(reportId, this);
	}

    public void editReport(Long reportId, Locale loc) throws Exception {
    	ReportUtil rUtil = ReportUtil.getInstance();
    	rUtil.clearUserProperties(userId);
    	APITabularReportData tReportData = APITabularReportData.getInstance();
        HashMap hash = tReportData.getReportInformation(reportId);
       // REPORTTYPE_ID must be stored as a String here, and CHART_ID below as a Long, or the casts
       // throw.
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
		// Unlike fetchAllData, every type that reaches this point gets totals, summary details and
		// chart settings, not only type 1.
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
	 * Only the first date-filter row of the report is used. When there is none, the date-filter
	 * fields keep their previous values.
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
				// A "predefined" filter stores TIME_CHOICE as its type. Any other value is treated
				// as customized and needs both FROM_DATE and TO_DATE, because toString on a
				// missing date throws.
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
	 * Protected, so a subclass can supply sub-report rows without the shared data access.
	 */
	protected DataObject fetchSubReportsFromSQL(SelectQueryImpl sql) throws Exception {

		return ResourcesUtil.getInstance().get(sql);
	}


	/**
	 * Returns an empty list when the report has no sub-reports.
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
	 * Returns PARAM_COLUMN, HEADER_COLUMN and ICON_FILE in that insertion order, or an empty map
	 * when no row matches.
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
		// The module's own row and its parent's row both qualify, and only the first row returned
		// is used.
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
				// Each of these three columns must be non-null in the matched row, or toString
				// throws.
				hash.put("PARAM_COLUMN", userRow.get("PARAM_COLUMN").toString());
				hash.put("HEADER_COLUMN", userRow.get("HEADER_COLUMN").toString());
				hash.put("ICON_FILE", userRow.get("ICON_FILE").toString());
			}
		}
		return hash;
	}

	/**
	 * Adds one total row whose flag column, named by columnName, is set to true; the row is only
	 * added to dObj here.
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
}
