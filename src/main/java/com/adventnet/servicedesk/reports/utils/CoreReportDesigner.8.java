package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.utils.CustomReportContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRVirtualizationHelper;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Builds, fills and exports custom report output for one user; userId picks the per-user report
 * directory, cached properties and stability bookkeeping, so it must be set before any public
 * method runs.
 */
public class CoreReportDesigner
{
	
	private static Logger logger = Logger.getLogger(CoreReportDesigner.class. getName());
	private Long userId = null;
	private boolean retainDateFormat = false;
	/**
	 * Set by getPage to the page count of the restored print; stays 0 until then.
	 */
	private int noOfPages = 0;

        public ByteArrayOutputStream generateTabularReportPreview(Properties prop, HttpServletRequest req)
            throws Exception
    {
        CustomReportContext reportContext = null;
        String module = "";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ReportUtil reportUtil = ReportUtil.getInstance();
        String fileType = prop.getProperty("report_type");
        try {
            // The restriction is applied before any work, and the outer finally always calls
            // endReportOperation, even when generation fails.
            ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
            String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
            String reportId = prop.getProperty("reportId");
            // Compiled reports live under a directory per user, created on first use.
            if (new File(jasper_file + File.separator + userId).isDirectory() == false) {
                new File(jasper_file + File.separator + userId).mkdirs();
            }
            boolean removeExcelDatePersonalization = ReportUtil.getInstance().isRemoveExcelDatePersonalization();
            // report_type must be present; a null fileType throws NullPointerException here,
            // before the map is even read.
            boolean isExcelExport = fileType.equalsIgnoreCase("XLS") || fileType.equalsIgnoreCase("XLSX");
            // A reportId of the text "null" is handled like a missing one and falls back to the
            // shared temp file. For example, userId 5, reportId 12 and XLSX with date
            // personalization removal give reports/5/Excel_12.jasper.
            if (reportId != null && !"null".equals(reportId)) {
                // The "Excel_" prefix keeps the variant without date personalization apart from
                // the normal compiled file for the same report.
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

            // The preview map has to be cached under userId + "_previewmap" before this call.
            if (map == null) {
                throw new Exception("Unable to generate preview");
            }
            if (map.get("graph") != null) {
                // The cached graph is swapped for an exported chart only when a request is given
                // and the output is not CSV. Otherwise the map's "graph" entry is left as it is.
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
            // Only PDF keeps pagination; every other format is filled as one continuous page.
            map.put("IS_IGNORE_PAGINATION", !"PDF".equals(fileType));
            JRVirtualizer virtualizer = null;
            try {
                virtualizer = getVirtualizer();
                // The virtualizer is put into the fill parameters and taken out again in the
                // finally after cleanup, so the map no longer refers to a cleaned-up virtualizer.
                map.put("REPORT_VIRTUALIZER", virtualizer);
                JasperPrint print = null;
                Connection conn = null;
                try {
                    conn = DBUtilities.getInstance().getConnection("Tabular report preview");
                    JasperReport jasperReport = ReportUtil.getObject().getJasperReport(jasper_file);
                    // This first fill uses the connection. For MSP/SCP the report is filled again
                    // below, either from a custom data source or, if none exists, from the
                    // connection once setDataSources has updated the map.
                    print = JasperFillManager.fillReport(jasperReport, map, conn);
                    if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
                        Long reportIdL = null;
                        if (reportId != null) {
                            try {
                                reportIdL = Long.parseLong(reportId);
                            } catch (Exception ex) {
                                // A non-numeric id leaves reportIdL null, and that null is passed
                                // on to getReportId.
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
                    // The connection is closed once filling is done; the export that follows works
                    // only on the filled print.
                    DBUtilities.closeQuietly(conn);
                }
                // A print with no pages is not exported, so the caller gets an empty stream.
                if ((print != null) && (print.getPages().size() > 0)) {
                    String report_type = prop.getProperty("report_type");
                    Exporter exporter = reportUtil.getReportExporter(report_type, byteArrayOutputStream, print);
                    // removeTitle is checked as text for the lowercase type followed by a comma.
                    // For example, "pdf,xls," matches XLS but not CSV. A "module" property turns
                    // header removal off.
                    if ((reportUtil.getReportSettingVariables().get("removeTitle").toString().contains(report_type.toLowerCase() + ","))
                            && prop.getProperty("module") == null) {
                        exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
                    }
                    exporter.setReportContext(reportContext);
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
            // Closing a ByteArrayOutputStream has no effect, so the returned stream still holds
            // the exported bytes.
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        return byteArrayOutputStream;
    }
        
	/**
	 * ht must hold at least two entries, the from value first and the to value second.
	 */
	private String replaceDate(String chartQuery, ArrayList ht) {
		
		// Every brace and dollar sign in the query becomes an underscore, so "$P{fromdate}" turns
		// into "_P_fromdate_" and can be matched below.
		chartQuery = chartQuery.replace('{', '_');
		chartQuery = chartQuery.replace('}', '_');
		chartQuery = chartQuery.replace('$', '_');
		
		// The replacement goes through replaceAll, so any '$' or '\' in the value is read as a
		// group reference or escape.
		chartQuery = chartQuery.replaceAll("_P_fromdate_", ht.get(0).toString());
		chartQuery = chartQuery.replaceAll("_P_todate_", ht.get(1).toString());
		
		return chartQuery;

	}
	public ByteArrayOutputStream getPage(HttpServletRequest req,Properties prop) throws Exception{

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		JRVirtualizer virtualizer = null;
		try{
			ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
			virtualizer = getVirtualizer();
			// The thread virtualizer is set before the print is restored from file and cleared in
			// the finally, so the thread does not keep it after this call.
			JRVirtualizationHelper.setThreadVirtualizer( virtualizer );
			JasperPrint print  = ReportUtil.getInstance().restoreJasperPrintObjectFromFile(userId);
			if( print == null ){
				throw new Exception( "Unable to generate html file!!!");
			}
			noOfPages = print.getPages().size();
			// The graph_data attribute is set only when the print carries the property and a
			// cached value exists for this user.
			if(print.getProperty("graph_data") != null && ReportUtil.getInstance().getUserReportProperties(userId + "_graph_data") != null){
				req.setAttribute("graph_data",(JSONObject)ReportUtil.getInstance().getUserReportProperties(userId + "_graph_data") );
			}

			Exporter exporter = ReportUtil.getInstance().getReportExporter("HTML", byteArrayOutputStream, print);

			// Page indexes start at 1. A non-numeric PAGE_INDEX throws NumberFormatException, and
			// EXPORT_ALL_PAGES skips page selection entirely.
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
	
	public ByteArrayOutputStream export( String exportFileType ) throws Exception{

		// The print is restored before the restriction is applied, so a missing print throws
		// without starting a report operation.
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
			// The chart is attached as a print property only when a non-empty graph is cached.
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
	
	private String getChartQuery( Long reportId) throws Exception{

		String query = null;
		SelectQueryImpl sql = new SelectQueryImpl( new Table("CustomReportQuery"));
		sql.addSelectColumn( new Column("CustomReportQuery","REPORTID"));
		sql.addSelectColumn( new Column("CustomReportQuery","CHART_QUERY"));
		Column column1 = new Column("CustomReportQuery","REPORTID");
		Criteria cri = new Criteria(column1,reportId,0);
		sql.setCriteria(cri);

		DataObject dObject = ResourcesUtil.getInstance().get(sql);

		// Returns null when the table is absent and throws when it is present but empty; only the
		// first row is used.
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
		// The criteria columns are added so the join list also covers the tables they need.
		columnIds = append(columnIds, cri_ids);
		ArrayList dateCriteriaList = new ArrayList();

		if (dateFilterColumn != null) {

			if ("predefined".equals(preDateFilterType)) {
				String filter_type = ReportUtil.getInstance()
						.getDateFilterTypeName(
								Integer.parseInt(getDateFilterType()));
				// For example, a type name of "Last Week" becomes "last_week". ht holds epoch
				// milliseconds as text.
				filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
				ArrayList ht = ReportUtil.getInstance().getFromToDate(
						filter_type);

				CriteriaDetails cds1 = new CriteriaDetails();
				cds1.columnID = dateFilterColumn;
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
				// "DayEnd" moves the upper bound to the end of the to-date, so records from that
				// whole day are included.
				cds2.value = ReportUtil.getInstance().getDateLongValue(
						getPreToDate(), "DayEnd");
				cds2.matchType = "and";
				dateCriteriaList.add(cds2);
			}
		}

		// The date column is added so its table is joined even when it is not a report column.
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

		// Only one criteria set is applied: a date range takes precedence over the saved criteria.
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

		for (int j = 0; j < len; j++) {
			tc = (TableColumn) ct.get(new Long(columnIds.get(j).toString()));
			if (tc != null) {
				if (useAlias) {
					sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName,
							tc.columnAlias));
                                }else{
                                    // Without aliases each column is wrapped in maximum() so it
                                    // fits the group-by. Name and alias are set again afterwards.
                                    Column cc = new Column(tc.tableAlias, tc.columnName, tc.displayName);
					cc= cc.maximum();
					cc.setColumnName(tc.columnName);
					cc.setColumnAlias(tc.displayName);
                                    sql.addSelectColumn(cc);
                                }
			}
		}

		// The grouping is by the parameter header column only, and only when its details resolve.
		if (param_id != null) {
			tc = (TableColumn) ct.get(new Long(param_id));
			if (tc != null) {

				List list = new ArrayList(1);
				list.add(new Column(tc.tableAlias, tc.columnName));
				GroupByClause gbc = new GroupByClause(list);
				sql.setGroupByClause(gbc);
			}
		}

		// Runs before the SQL text is generated, so its changes appear in the query.
		alterCustomReportSQL(sql, userId);

		query = RelationalAPI.getInstance().getSelectSQL(sql);

		// ==============================================>Custom criteria
		String customCriteria = null;
		// The custom criteria of all join tables are joined in list order and appended as raw
		// text.
		len = joinTables.size();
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
                // Every "BINARY " token is stripped from the final SQL text.
                query = query.replaceAll("BINARY ", "");
		return query;
	}
        
	private Hashtable getSummarySubQuery(Locale locale,boolean useAlias) throws Exception{

		Hashtable qry = new Hashtable();
		Long module_id = getModuleID();
		if( module_id == null ){
			throw new Exception("No module selected !!!");
		}
		Long subreportIds[] = getSubReportIds();
		// A null sub report list throws. Sub reports with no columns are skipped, so the result
		// may have fewer keys than ids.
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
					// Only saved criteria on this sub report's own columns are applied.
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
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    sql =replaceValueForTemplateVariables(sql, getUserId());
                }
                // Results are keyed by sub report id.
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

	private ArrayList getCriteriaIds( ArrayList columnIds ) throws Exception{
	
		ArrayList v = new ArrayList();
		ArrayList criteriaDetails = getCriteriaDetails();
		
		int size = criteriaDetails.size();
		CriteriaDetails crid = null;
		for (int i = 0; i < size; i++) {
			
			crid = (CriteriaDetails) criteriaDetails.get(i);
			// Null entries are skipped, and a column with several criteria is added once per
			// criterion.
			if(crid!= null && columnIds.contains(crid.columnID) ){
				v.add( crid.columnID );
			}
		}

		return v;
	}
	
	/**
	 * All flags not given here default to false.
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

}
