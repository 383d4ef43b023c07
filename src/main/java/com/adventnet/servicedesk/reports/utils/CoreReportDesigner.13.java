package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.zchart.DataConstructor;
import com.calvodex.servicedesk.tools.BackUpRestorePasswordProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;
import org.json.JSONObject;

/**
 * Builds report and chart queries for the current user and keeps HTML logs of succeeded and failed
 * report queries.
 */
public class CoreReportDesigner {

	private Long userId = null;
	
	/**
	 * Report IDs already written to the failed and succeeded HTML logs. Null until loaded from
	 * those files or first added to.
	 */
	private LinkedList<Long> failedQueryReportId = null;
	private LinkedList<Long> succeedQueryReportId = null;

	private String logFolderPath = SDDataManager.getInstance().getLogDir();

	private static Logger logger 										= Logger.getLogger(CoreReportDesigner.class.getName());

	private void addInFile(boolean isSucceed, Long reportId, String reportTitle, String oldQuery, String updatedQuery, String helpdeskQuery) throws Exception {
		String fileName = isSucceed? "SucceedQuery.html":"FailedQuery.html";
		File file = new File(this.logFolderPath+File.separator+fileName);
		// Whole megabytes, rounded down. A 5.9 MB file gives 5 and is kept; a 6 MB file gives 6
		// and is deleted. The deletion happens before the exists check below, so a fresh file with
		// a header is written.
		int fileLength = (int) (file.length() / (1024*1024));
		if(fileLength > 5) {
			file.delete();
		}
		// The in-memory ID lists and the stored query are updated before the file is written, so
		// they change even when the HTML write fails and only gets logged.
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
				BufferedReader reader = new BufferedReader(new FileReader(file));
				StringBuilder builder = new StringBuilder();
				String line = null;
				while((line = reader.readLine()) != null) {
					// New rows go in just before a line that is exactly "</table>". The first
					// write puts that tag on its own line, and later writes keep it there.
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

	private String getHTMLEntry(Long reportId, String reportTitle, String oldQuery,  String updatedQuery, String helpdeskQuery, String helpdeskName) {
		SimpleDateFormat sdf =new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Each cell sits on its own line, and the ID cell comes first; loadFromHTMLFile depends on
		// this layout. Every value except the timestamp is HTML-encoded.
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


	private void loadSuccessAndFailedReportIds() throws Exception {
		try {
			// Only lists not already in memory are loaded from the files, so IDs added by
			// addInFile earlier in this instance are not reread.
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

	private LinkedList<Long> loadFromHTMLFile(File file) throws Exception {
		LinkedList<Long> reportIdList = new LinkedList<Long>();
		if(!file.exists()) {
			return reportIdList;
		}
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = reader.readLine();
		while(line != null) {
			// The header row starts with "<tr><th>", so it never equals "<tr>" and only data rows
			// are read. After an ID line is read, the next loop pass sees a "<td>" line and moves
			// on.
			if("<tr>".equals(line)) {
				line = reader.readLine();
				if(line.startsWith("<td>")) {
					// Strips the leading "<td>" (4 chars) and the trailing "</td>" (5 chars), so
					// "<td>1203</td>" yields "1203". This only works because getHTMLEntry puts the
					// report ID cell alone on the line right after a line that is exactly "<tr>".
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
		Criteria criteria = new Criteria(Column.getColumn("CustomReportQuery", "REPORTID"), reportId, QueryConstants.EQUAL);
		DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData("CustomReportQuery", criteria);
		Row row = dataObject.getRow("CustomReportQuery", (Criteria) null);
		if(row != null) {
			// Only dialect columns that already hold a query are overwritten with the new one;
			// null columns stay null.
			String[] columnNames = new String[] { "REPORT_QUERY", "REPORT_QUERY_MSSQL", "REPORT_QUERY_POSTGRESQL" };
			for(int rowIter = 0; rowIter < columnNames.length; rowIter++) {
				if(row.get(columnNames[rowIter])!= null) {
					row.set(columnNames[rowIter],query);
				}
			}
			dataObject.updateRow(row);
		}
		// The update is sent even when no CustomReportQuery row matched the report ID.
		MDHSettings.getInstance().updateAllHelpdeskData(dataObject);
	}


	private String getSiteCriteria(String query) throws Exception
	{

		String criteria = "";

		try
		{
			// Returns "" when the user lacks the role, or when any lookup throws, because the
			// exception is only printed.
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

				// Checks case-insensitively for " where " with surrounding spaces, so an existing
				// WHERE clause is extended with AND instead of opening a second one.
				if(query.toLowerCase().indexOf(" where ") >=0) 
				{
					criteria = " AND ";
				}

				if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", userId)) 
				{
					criteria = criteria + " (ResourceLocation.SITEID IS NULL";
					// The list's toString gives "[3, 8]" and the substring drops the brackets,
					// giving "IN (3, 8)".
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


	private int getJoinType(String joinType) throws Exception
	{
		// Maps "LEFT" to 1 and "INNER" to 2, ignoring surrounding whitespace. Null or any other
		// value throws, so the initial value is returned only for INNER.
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
		ArrayList columnIds = new ArrayList();

		CriteriaDetails cd = null;
		ArrayList criteriaDetails = getCriteriaDetails();

		// Null criteria details give an empty list.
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
	 * Adds to and returns the same target list rather than a new one.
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
			// Only the first matching row is used; null means no module matched the module ID.
			if (it.hasNext()) 
			{
				userRow=(Row)it.next();
				return (String)userRow.get("MODULE_NAME");
			}
		}

		return null;
	}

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
		// Dates are substituted into the chart query only for a predefined date filter on a date
		// column.
		if(dateFilterColumn != null && "predefined".equals(preDateFilterType)){
			String filter_type = ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
			// The display name is lowercased and spaces become underscores, so "Last Week" becomes
			// "last_week", the key passed to getFromToDate.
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
		// Without chart properties, no chart query runs and only the configured report_file is
		// returned.
		if(chartProperties != null && chartProperties.size() > 0)
		{			
			ResultSet rs = null;
			Connection conn = null;
			try
			{	
				conn = DBUtilities.getInstance().getConnection("Generate report");
				Integer level = (Integer)ReportUtil.getInstance().getUserReportProperties(userId+"_report_complexity_level");
				rs = ReportUtil.executeReportQuery(chart_query,conn);
				prop.setProperty("IS_WIDGET_CHART","true");
				// A width or height that does not parse as a number is printed and skipped,
				// leaving that property unset.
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
					// The per-user image directory and the chart file are marked for removal when
					// the JVM exits.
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
						// Widget callers get the chart data through the request attribute, and
						// null is returned instead of a file name.
						return null;
					}
					else
					{
						String chart_file_name = "/inlineimages/dashimg/"+userId+"/"+reportId+".png";
						// The current-millis query string gives each render a distinct URL, so the
						// browser fetches the regenerated image.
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
	
	public static JRVirtualizer getVirtualizer() throws Exception
	{
		String useReportPerformanceFix = GlobalConfigUtil.getInstance().getGlobalConfigValue("UseReportPerformanceFix","Report");
		JRVirtualizer virtualizer = null;
		if(useReportPerformanceFix.equals("true"))
		{
			// 100 is the number of report pages kept in memory. The gzip virtualizer keeps pages
			// compressed in memory, while the file virtualizer swaps them to the reports
			// directory.
			virtualizer =  new JRGzipVirtualizer(100);
		}
		else
		{
			virtualizer = new JRFileVirtualizer(100, SDDataManager.getInstance().getRootDir()+"reports");
		}
		return virtualizer;
	}
	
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
			// A decrypted empty string is mapped to NULL so that the COALESCE built from this
			// expression falls back to its default value.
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
				// Numeric values are cast to NCHAR(30) and right-trimmed to remove the fixed-width
				// padding. This makes the text match the string default given to COALESCE.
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
				// SCHAR columns hold encrypted values and are read through the database decrypt
				// expression. A null expression aborts the column instead of selecting ciphertext.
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
	public Long getParentModuleId(Long moduleId) throws Exception
	{
		Criteria crit1 =new Criteria(new Column("Report_Modules" ,"MODULE_ID"), moduleId , QueryConstants.EQUAL);
		// Returns null when the module row does not exist or has no parent.
		Row reportRow = DataAccessUtil.getInstance().get("Report_Modules" , crit1).getRow("Report_Modules");

		Long parentId  = null;
		if(reportRow != null)
		{
			parentId = (Long)reportRow.get("PARENT_ID");
		}
		return parentId;

	}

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
					// Each subreport's data source is stored under "subdatasource_<id>".
					// Subreports with no data source get no entry, and a null ID array leaves the
					// map unchanged.
					map.put("subdatasource_"+subreportId, subDataSource);
				}
			}
		}
	}

	private void setMetricsReportGrouping(Long reportId) throws Exception
	{		
		SelectQueryImpl sql = APIReportData.getInstance().getBaseTableAsJoinInSQ("CustomReport_Grouping", "REPORTID");	
		Column column1 = new Column("CustomReport_Grouping" ,"REPORTID");
		Criteria cri = new Criteria(column1,reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(new Column("CustomReport_Grouping","*"));
		// Sorting ascending by GROUP_ORDER keeps the stored grouping order in the list.
		sql.addSortColumn(new SortColumn("CustomReport_Grouping", "GROUP_ORDER", true));

		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		Row groupRow;
		Long columnId;
		// The metrics group columns are left untouched when the report has no grouping rows.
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
			// Pads the group columns to five entries with -1, so two groups [7, 9] become [7, 9,
			// -1, -1, -1]. Lists longer than five are passed on unchanged.
			for(int j=groupCols.size();j<5;j++){
				groupCols.add(new Long(-1));
			}
			setMetricsGroupColumns(groupCols);
		}
	}
	
}
