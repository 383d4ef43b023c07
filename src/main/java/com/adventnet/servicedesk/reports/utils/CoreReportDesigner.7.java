package com.adventnet.servicedesk.reports.utils;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.utils.CustomReportContext;
import com.calvodex.servicedesk.reports.zchart.DataConstructor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.ReportContext;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class CoreReportDesigner {

	private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
	private Long userId = null;
	private ArrayList<Long> hrefids = new ArrayList<>();
	private boolean summaryOnly = false;
	private int noOfPages =0;
	

    /**
     * Builds, compiles, fills and exports the report into memory. A null request means a
     * non-interactive run, and then userId must already be set, or the locale lookup throws. The
     * returned stream is empty when the filled report has no pages.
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
		String excelJasper_File = jasper_file;
		String reportId = prop.getProperty("reportId");
		logBuffer.append("ReportID : ").append(reportId);
		logBuffer.append("\n");
		logBuffer.append("Report started by userid").append(userId).append(" on ").append(reportUtil.getCurrentTimeStamp());
		logBuffer.append("\n");
		// Compiled designs are written under a per-user directory, which must exist before
		// compileReportToFile runs.
		if(!(new File(jasper_file+File.separator + userId).isDirectory())) {
		    new File(jasper_file+File.separator + userId).mkdirs();
		}     	 
		if(reportId!=null) {
			// Unsaved reports (no reportId) always compile to temp.jasper, so each run for the
			// same user overwrites the previous one.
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
		// Keys are prefixed with the user id so stored properties stay per user.
		reportUtil.setUserReportProperties(this.userId+"showQuerySQL_query",showQuerySQL);
		reportUtil.setUserReportProperties(this.userId+"_query", report_query);
		chart_query = (String) qry.get("chart_query");
		reportUtil.setUserReportProperties(this.userId+"_select_query_object", qry.get("select_query_object"));
		String out_file = null;
		try {
			// From here on, report_query holds the query returned by the stability restriction,
			// not the one read from getQuery.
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
			// Removing pagination makes exports other than PDF one continuous page.
			if(unit == null) { //Toggling the page footer and pagination in the report via flag.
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
					// The stored filter type must parse as an int; its name is lower-cased and
					// spaces become underscores before the range lookup.
					String filter_type = reportUtil.getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
					filter_type = filter_type.toLowerCase();
					filter_type = filter_type.replaceAll(" ", "_");
					// Index 0 is the start and index 1 the end of the range.
					ArrayList ht = reportUtil.getFromToDate(filter_type);
					map.put("fromdate", ht.get(0));
					map.put("todate", ht.get(1));
					if(chart_query != null){ //sending the fromDate and toDate to be appended in chart query
						chart_query=replaceDate(chart_query,ht);
					}

				} else {
					// An empty string from getDateLongValue means no bound, and the parameter is
					// left unset.
					if (!reportUtil.getDateLongValue(getPreFromDate()).equals("")) {
						map.put("fromdate",
								new Long(reportUtil.getDateLongValue(getPreFromDate())));
					}
					if (!reportUtil.getDateLongValue(getPreToDate(),"DayEnd").equals("")) {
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
				    // The chart query runs only when chart properties are present. This connection
				    // is closed before the design is built, and filling opens a new one.
				    if(chartProperties != null && chartProperties.size() > 0) {
						rs = ReportUtil.executeReportQuery(chart_query, conn);
						// An unsaved report passes 0 as its id.
						graph_dt = DataConstructor.getInstance().constructChartData(
								rs,
								colDetails,
								getChartProperties(),false,false, locale, Long.valueOf((reportId != null) ? Long.valueOf(reportId) : 0L), ReportUtil.getInstance().isListViewEnabledForCharts(module_id));
			            ReportUtil.getInstance().setUserReportProperties("generatedGraph_" + userId, graph_dt.toString());
						if (graph_dt != null) {
							// Non-interactive runs embed the rendered chart in the report;
							// interactive runs leave the parameter empty and pass the chart data
							// on the request instead.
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
				// A missing or non-numeric setting stops the rest of this block, leaving the later
				// setters uncalled; the error is printed and generation continues.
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
					// All lookups share one try, so after the first missing key the remaining
					// labels keep their English defaults.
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
						// The configured null replacement is tried as a bundle key; if the lookup
						// throws, the raw value is used.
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
				// Metrics group columns go into dcl ahead of the display columns; null, -1 and
				// duplicates are skipped.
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
				// Any aggregate column turns off empty-column removal.
				if (cnt.size() > 0 || sum.size() > 0 || avg.size() > 0 || min.size() > 0 || max.size() > 0) {
					srp.removeEmptyColumn(false);
				}
				srp.addQuery(report_query);
				Long requestMetricsReportModID = reportUtil.getModuleIdByName("request.metrics.report");
				// Hyperlinks are switched off by the disableLink setting or for the request
				// metrics module; otherwise the hrefids columns get links.
				if(fld.get("disableLink").toString().equals("true") || module_id.equals(requestMetricsReportModID) ){					 
					srp.displayHyperLink(true);
				}else{
					srp.setHREFColumns(hrefids);
				}
				srp.setDateFilterColumn(dateFilterColumn);
				// Group columns are handed to addFields and then dropped from dcl, so they head
				// the groups instead of repeating in header, detail and footer columns.
				if ("Tabular Reports".equals(reporttype)) {
					srp.addFields(dcl, tabular_group_column, locale.getLanguage());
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
				for( Long tmpHrefid : hrefids) {
					if(!dcl.toString().equals(tmpHrefid.toString())) {
						dcl.remove(tmpHrefid);
					}
				}
				String address_org = bnd.getString("sdp.reports.customreport.generatedby") + " ";
				address_org += reportUtil.getUserName(this.userId);
				if (graph_dt != null) {
					srp.addOrganization(reportUtil.getOrganizationAddress(), address_org, true, locale);
				} else {
					srp.addOrganization(reportUtil.getOrganizationAddress(), address_org, false, locale);
				}
				// Grouped layouts add group bands and a header without the flag set; an ungrouped
				// layout passes true.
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
				// The virtualizer is passed as a report parameter and cleaned up in the inner
				// finally.
				virtualizer = getVirtualizer();
				map.put("REPORT_VIRTUALIZER", virtualizer);
				JasperDesign jd = srp.getDesign();
				
				// Both designs are compiled on every run, but the Excel one is filled only for
				// scheduled XLS/XLSX exports with date personalization removed.
				JasperCompileManager.compileReportToFile(srp.getExcelJasperDesignDesign(), excelJasper_File);
				JasperCompileManager.compileReportToFile(jd, jasper_file);
				JasperPrint print = null;
				JasperPrint excelPrint = null;
				int timeout = 0;
				try{
					String compileJasperFile = jasper_file;
					conn = DBUtilities.getInstance().getConnection("Generate report");
					// The timeout is captured so the finally block can restore it before the
					// connection is released, in case filling changed it.
					timeout = conn.getNetworkTimeout();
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
				// Export runs only when filling produced at least one page.
				if(print!=null && !(print.getPages().isEmpty())){
				noOfPages = print.getPages().size();
		               String report_type = prop.getProperty("report_type");
		               Exporter exporter = reportUtil.getReportExporter(report_type,byteArrayOutputStream,print);

		               if("schedule_export".equals(prop.getProperty("module")))
		               {
		            	   Hashtable prefs = ReportUtil.getInstance().getReportSettingVariables();
		            	   // removeTitle is read as a comma-terminated list of lower-case types;
		            	   // for "pdf,xlsx," a PDF export matches "pdf," and has its header
		            	   // removed.
		            	   if(prefs.get("removeTitle").toString().contains(report_type.toLowerCase()+","))
		            	   {
		            		   exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
		            	   }
		               }
		               // Interactive runs render page 0 as HTML and flag the context as report
		               // generation.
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
				if(unit != null) {
					reportUtil.setUserReportProperties(userId+"_previewmap",map);
					if(graph_dt != null) { // to differentiate graph report from the tabular report
						ReportUtil.getInstance().setUserReportProperties(this.userId+"_graph_data", graph_dt);
						// The graph data must be set on the print before it is written to file,
						// since writing stores the print as it stands.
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
				// The stability operation is ended on every path, including failures.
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
			ReportStabilityUtil.getInstance().endReportOperation(userId);
			// Closing a ByteArrayOutputStream has no effect, so the returned stream still holds
			// the exported bytes.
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
		// Encryption calls are replaced in the query before it is logged.
		String log_query = reportUtil.replaceEncryptionMethods(report_query);
		logger.log(Level.FINE, "Report :: Report Query: {0}", log_query);
		try {
			// A failure writing the system log is logged and does not fail the report.
			ServiceDeskUtil.getInstance().populateSystemLog("Reports","",reportUtil.getTrimmedLogMessage(logBuffer),"",2,4);
		} catch (Exception e) {
			logger.log(Level.INFO, "Report :: Exception occurred on populating System logs");
		}
        	return byteArrayOutputStream;
    }
    
    /**
     * Delegates with a null second argument.
     */
    public ByteArrayOutputStream generateTabularReportPreview(Properties prop) throws Exception
    {
    	return generateTabularReportPreview(prop, null);
    }
}
