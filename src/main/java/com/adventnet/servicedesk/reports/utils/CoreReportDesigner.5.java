package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;

public class CoreReportDesigner
{
    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
    private Long userId = null;

    /**
     * Builds a matrix report for the current userId: it compiles a design to a per-user .jasper
     * file, fills it in one unpaginated page, resizes the marked elements and exports in the
     * requested format. A null req means there is no request, and the user's locale is used.
     * isWidget needs a non-null req because the output is also put on the request.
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
    						logBuffer.append("ReportID : ").append(reportId);     			logBuffer.append("\n");     			logBuffer.append("Report started by userid").append(userId).append(" on ").append(ReportUtil.getInstance().getCurrentTimeStamp());     			logBuffer.append("\n");     			long module_id = getModuleID();    
    			Locale locale = null;
    			if(req != null){
    				locale = ResourcesUtil.getInstance().getLocale(req);
    			}else{
    				locale = ResourcesUtil.getInstance().getLocale(new Long(userId));
	    		}

				SDResourceBundle bnd = new SDResourceBundle(locale);
    			String report_query = (String)getQuery(locale,false,false,false,false,true).get("report_query");
               	String showQuerySQL = (String)getQuery(locale,false,false,false,false,true).get("showQuerySQL_query");
                ReportUtil.getInstance().setUserReportProperties(userId + "showQuerySQL_query", showQuerySQL);
    			ReportUtil.getInstance().setUserReportProperties(userId+"_query", report_query);
    
    			Map map = new LinkedHashMap(); 
				// With pagination ignored the whole report fills a single page, so only page 0
				// needs scanning below.
				map.put("IS_IGNORE_PAGINATION", new Boolean(true));
	           // Setting Title    
    			map.put("title",getReportTitle());
				logBuffer.append("Report Title : ").append(getReportTitle());     			logBuffer.append("\n");
	     			//Date Filter          
	       
    			Long dateFilterColumn = getDateFilterColumn();	   
    			String preDateFilterType = getPreDateFilterType();   
    			if(dateFilterColumn != null){         
					if("predefined".equals(preDateFilterType)) {
						// The filter name is normalised before lookup, e.g. "This Month" becomes
						// "this_month". The returned list holds the from date at index 0 and the
						// to date at index 1.
						String filter_type = ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
						filter_type 	= filter_type.toLowerCase().replaceAll(" ","_");
						ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
						map.put("fromdate1",ht.get(0));
						map.put("todate1",ht.get(1));
					}
					else			{
						// An empty string from getDateLongValue means the date is not set, and
						// that bound is then left out of the parameters.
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
                            // The query is rewritten by the stability restriction. The finally
                            // block calls endReportOperation for this userId on every path out of
                            // the try, including failures.
                            report_query = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_MATRIX_REPORT, (req==null));

    			HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(module_id),locale);
    			if("simple".equals(getMatrixReportType()))    			{					SetupMatrixReportPage smrp =  new SetupMatrixReportPage();
                                        Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
	        			fld.get("date_format").toString(); 
    				// A failure in reading or applying the cell settings is only printed. The
    				// design is still built with whatever was set before the failure.
    				try
    				{
    				int width = Integer.parseInt(fld.get("cell_width").toString());
    				int height = Integer.parseInt(fld.get("cell_height").toString());
    	    				if(!isWidget)
    	    				{
                                                // These English texts remain if the bundle lookup
                                                // throws.
                                                String createdOni18nMessage = "Created on";
                                                String totali18nMessage = "Total";
        						try{
    								createdOni18nMessage = bnd.getString("sdp.reports.default.createdonmsg");
    	    						totali18nMessage = bnd.getString("sdp.common.total");
    							}catch(Exception e){}
    							smrp.setCreatedOni18nMessage(createdOni18nMessage);
    							smrp.setTotali18nMessage(totali18nMessage);
    	    				}
					String replaceNullValueAs = fld.get("replace_null_as").toString(); 
    						// The setting is tried as a bundle key. If the lookup throws, the raw
    						// setting text is used.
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
     				// Without a count column, the summary is computed on the left column.
     				if(summary_col == null)    				{    					summary_col = left;    				}    				
    				jd =smrp.getJasperDesign(top, left, summary_col,getSimpleMatrixSummaryType(),report_query, locale,isWidget);    				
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
        			// Hashtable rejects null values, so group-1, count_column, column-group-1 and
        			// any column_groupby-n entry must resolve to non-null values. Otherwise put
        			// throws NullPointerException.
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
    				// Column group-by granularity is passed only for columns that ReportConfig
    				// lists as date columns for this module.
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
	    			map.put("query",report_query);   	   			
					RelationalAPI.getInstance(); 

					virtualizer=getVirtualizer();

					map.put("REPORT_VIRTUALIZER", virtualizer);
	    			
	    			JasperPrint jp = null;
	    			Connection conn = null;
	    			try 
					{
	    				// The report is loaded back from the file that was just compiled. Without
	    				// a reportId every report for this user shares temp.jasper.
	    				JasperReport jr = ReportUtil.getInstance().getJasperReport(jasper_file);
	    				conn = DBUtilities.getInstance().getConnection("Generate Matrix Report");
					   logger.log(Level.INFO,"Matrix Report :: Jasper Fill Report Begins");
	    				jp= JasperFillManager.fillReport(jr,map,conn);
					}
					finally 
					{
						// The connection is released as soon as filling ends, before export, so
						// export never uses the database.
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
	    			// Starts true and turns false at the first inner frame whose leading text is
	    			// not one of the two no-data messages. After that the check is skipped for the
	    			// rest of the scan.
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
                                if(isEmptyReport && jpe1 instanceof JRTemplatePrintFrame && (((JRTemplatePrintFrame)jpe1).getElements().get(0) instanceof JRTemplatePrintText))
                                {
                                    String nodata = ((JRTemplatePrintText)((JRTemplatePrintFrame)jpe1).getElements().get(0)).getFullText();
                                    // A no-data message records a row count of 0 for this user.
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
	    				// max covers both top-level elements and elements nested one frame deep.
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
	    					jpe.setWidth((max/2)+90);
	    					jpe.setX((max/2)+10);
	    					list2.set(k,jpe);
	    				}			    			
	    			}    					    			
	    			
	    			jp.setPageWidth(max+120);
					String report_type = prop.getProperty("report_type");    			
	    
                    Exporter exporter = ReportUtil.getInstance().getReportExporter(report_type, ba, jp, isWidget);
                    if("schedule_export".equals(prop.getProperty("module"))){
                        String reportTypes = ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString();
                        // removeTitle is read as a comma-terminated list. For example, "pdf,xls,"
                        // matches report type "XLS" through "xls,". report_type must not be null
                        // here.
                        if(reportTypes.contains(report_type.toLowerCase() + ",")){
                            exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
                        }
                    }
					logger.log(Level.INFO,"Matrix Report :: Export Report Begins");
	    			exporter.exportReport();
                    if(isWidget){
                        req.setAttribute("report", ba);
                        req.setAttribute("isEmptyReport",isEmptyReport);
                    }

                    if (req != null)
					{
						ReportUtil.getInstance().setUserReportProperties(userId + "_previewmap", map);
                        ReportUtil.getInstance().writeJasperPrintIntoFile(jp, userId);
					}
                }
                catch (Exception e)
				{
					// Rethrown as is, so callers see the original exception after the finally
					// cleanup runs.
					throw e;}finally
                {
                                        ReportStabilityUtil.getInstance().endReportOperation(userId);
	    			if(virtualizer!=null)
	    			{
	    				virtualizer.cleanup();
	    				// The map stored as the preview map is this same object, so this also
	    				// drops the virtualizer from the stored preview.
	    				map.remove("REPORT_VIRTUALIZER");
	    			}
	    				 
				// Closing a ByteArrayOutputStream has no effect, so the returned buffer stays
				// readable.
				IOUtils.closeQuietly(ba);
                }
				long etime1 = System.currentTimeMillis();
				logBuffer.append("Report finished at  ").append(ReportUtil.getInstance().getCurrentTimeStamp());    			logBuffer.append("\n");
                // Integer division truncates, e.g. 2500 ms is logged as 2.
                logBuffer.append("Time Taken (in secs)  : ").append((etime1 - stime)/1000);     			logBuffer.append("\n");
     			logBuffer.append("No of pages : ").append(getNumberOfPages());     			logBuffer.append("\n");     			logBuffer.append("Report Type: ").append(getReportType());      			logBuffer.append("\n");     			logBuffer.append("Matrix Report Type: ").append(getMatrixReportType());
				// The query goes through replaceEncryptionMethods before it is logged at FINE.
				logBuffer.append("\n");     			logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));								logger.log(Level.INFO,"Matrix Report :: Report Details are {0}", logBuffer);       			String log_query = ReportUtil.getInstance().replaceEncryptionMethods(report_query);    			logger.log(Level.FINE,"Matrix Report :: Report Query: {0}", log_query);    			try {
                    // A failure to write the system log is only logged and does not fail the
                    // report.
                    ServiceDeskUtil.getInstance().populateSystemLog("Reports", "" , ReportUtil.getInstance().getTrimmedLogMessage(logBuffer), "", 2, 4);
    			}    			catch(Exception ex)
				{
                    logger.log(Level.INFO,"Matrix Report :: Exception occurred on populating System logs");    			}	
    			return ba;   
		}    
	
    /**
     * Returns the column configured as the tabular group column, or null when colDetails has no
     * entry for it.
     */
    private ColumnData getGroupColumn(HashMap colDetails) throws Exception 	{     	
			ColumnData cd = (ColumnData)colDetails.get(getTabularGroupColumn());
 			return cd;
	}
	  
	/**
	 * Loads the saved settings for reportId and then generates the report. reportId must be a
	 * numeric string, because new Long throws NumberFormatException on null or on non-numeric
	 * text.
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
	 * Same flow as above, but it loads the summary report settings before generating.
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
	 * Same flow, loading the saved settings before generating a report.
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
}
