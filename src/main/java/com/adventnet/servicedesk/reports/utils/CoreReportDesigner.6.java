package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;

public class CoreReportDesigner {

    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
    private Long userId = null;
    private int noOfPages = 0;

	/**
	 * Returns reportId unchanged when given. Otherwise it looks up the module's report, then the
	 * parent module's report, and returns 0 rather than null when none is found.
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
			// Without a request the locale comes from userId, so userId must be set or the
			// unboxing throws.
			locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
		}
        String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";
        
        String reportId = prop.getProperty("reportId");
        logBuffer.append("ReportID : ").append(reportId).append("\n");
        logBuffer.append("Report started by userid").append(userId).append(" on ").append(ReportUtil.getInstance().getCurrentTimeStamp()).append("\n");
        
        // The per-user folder must exist before the compiled .jasper file is written into it.
        if (!(new File(jasper_file + File.separator + userId).isDirectory())) {
            new File(jasper_file + File.separator + userId).mkdirs();
        }
        if(reportId !=null){
        	String userDir = jasper_file + File.separator + userId;
        	jasper_file = userDir + File.separator + reportId +".jasper";
        	// The resolved file must stay inside the user's folder; a reportId holding path
        	// segments such as ".." resolves elsewhere and is rejected before anything is
        	// compiled.
        	String userDirPath = new File(userDir).getCanonicalPath() + File.separator;
        	if(!new File(jasper_file).getCanonicalPath().startsWith(userDirPath)){
        		throw new Exception("Invalid report id : " + reportId);
        	}
        }
        else{
        	// Without a reportId every run for a user compiles to the same temp.jasper and
        	// overwrites the previous one.
        	jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
        }

        SDResourceBundle bnd = new SDResourceBundle(locale);
        String query = null;
        Long reportIdL = null;
        Long dateFilterColumn = getDateFilterColumn();
        String preDateFilterType = getPreDateFilterType();
        JRVirtualizer virtualizer = null;
        
        // On MSP/SCP the fill parameters are built before the design, because addTitle and
        // addDetails take the map there; the other path fills the map only after compiling.
        if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
        	if(reportId!=null){
                try{
                	// A non-numeric id is only logged; reportIdL stays null and getReportId falls
                	// back to the module lookup.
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
	                // Predefined filter names map to keys by lower-casing and using underscores,
	                // e.g. "Last Week" becomes "last_week".
	                String filter_type = ReportUtil.getInstance().getDateFilterTypeName((Integer.parseInt(getDateFilterType())));
	                filter_type = filter_type.toLowerCase().replaceAll(" ","_");
	                ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
	                map.put("fromdate",ht.get(0));
	                map.put("todate", ht.get(1));
                }
                else{
                	map.put("fromdate",Long.parseLong(ReportUtil.getInstance().getDateLongValue(getPreFromDate())) );
                	// "DayEnd" pushes the upper bound to the end of that day so the whole day is
                	// included.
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
        ArrayList columnIds = append(columnIds1,columnIds2);
        HashMap colDetails = ReportUtil.getInstance().getSummaryColumnDetails(getModuleID(), columnIds, locale);
        SummaryReport sr = null;
		if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
			String rep =(String) DBUtilities.getInstance().getResultObject("Report_Modules", new Criteria(Column.getColumn("Report_Modules","MODULE_ID"),this.getModuleID(),0), "MODULE_NAME");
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
				// The billing report class is loaded by name with a (Long, Locale, HashMap, Long)
				// constructor. No subreport or main query is set for it here.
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
	        query = getSummaryMainQuery(locale,false);
		}
        String created_on_msg = "Created on";
        try{
        	// Keeps the English text when the bundle has no such key.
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
        	// The setting is tried as a bundle key; if lookup fails, the raw setting text is used.
        	replace_null_as = bnd.getString(replace_null_as);
        }
        catch(Exception ex){}
        sr.replaceNullValueAs(replace_null_as);
        String icon = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"customimages"+File.separator+hpid.get("ICON_FILE");
        sr.setSummaryHeaderIcon(icon);
        // Passing a Long removes that column id by value, not by index, so the parameter column
        // never appears among the detail columns. param_id must be a numeric string or this
        // throws.
        columnIds2.remove(new Long(param_id) );
        sr.addSubReportQuery(qry);
        sr.setParamColumn(param_id);
        sr.setSubReportIds(getSubReportIds());
        if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
        sr.addDetails(columnIds2,header_id,map);
        // Without a custom data source the main query is put into the design so the fill can read
        // from the connection. The same check is repeated at fill time.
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
        // The design is compiled to disk and read back below.
        JasperCompileManager.compileReportToFile( jd, jasper_file );
        if (!ServiceDeskUtil.getInstance().isMSPOrSCP()) {
        	map.put( "title",getReportTitle());
            logBuffer.append("Report Title : ").append(getReportTitle()).append("\n");
        }
        try{
        	if(!ServiceDeskUtil.getInstance().isMSPOrSCP()){
            	virtualizer  = getVirtualizer();
        		map.put("REPORT_VIRTUALIZER", virtualizer);
        	}
             // On MSP/SCP this sets the dates a second time, replacing the earlier values. Here an
             // empty date string leaves that bound unset.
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
					if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
			    		JRDataSource dsource = ReportUtil.getInstance().getCustomDataSource(reportIdL, 0L, map);
			    		// The connection goes into the map even when the main report uses a data
			    		// source, so subreports can still query.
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
					// The connection is closed right after the fill, before export, so nothing
					// after this point may need the database.
					DBUtilities.closeQuietly(conn);
				}
				// An empty print is never exported; the stream stays empty and a row count of 0 is
				// recorded for the user.
				if(print != null && print.getPages().size() > 0){
					if (print == null) {
	                	throw new Exception("Unable to generate html file!!!");
	                }
	                
	                // noOfPages changes only when pages exist, so otherwise it keeps the value
	                // from an earlier call on this instance.
	                noOfPages = print.getPages().size();
	
			        String report_type = prop.getProperty("report_type");
			        Exporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
			        // removeTitle is a list where each entry ends in a comma, e.g. "pdf,xls,"
			        // matches report_type "PDF" through "pdf,".
			        if ("schedule_export".equals(prop.getProperty("module")) && ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(report_type.toLowerCase()+",")) {
			            exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
			        }
			        // For interactive requests the exporter is configured for page index 0 only.
			        if (req != null && noOfPages > 0) {
			            exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
			        }
					logger.log(Level.INFO, "Summary Report :: Export Report Begins");
					exporter.exportReport();
					
				}
				else{
					ReportUtil.getInstance().setUserReportProperties(userId+"_report_row_count", 0);
				}

				if (req != null) {
					// The parameter map and print are kept per user for later preview paging.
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
            // A failure to write the system log must not fail a report that has already been
            // produced.
            try{
            ServiceDeskUtil.getInstance().populateSystemLog("Reports","",ReportUtil.getInstance().getTrimmedLogMessage(logBuffer),"",2,4);
            }
            catch(Exception ex){
            	logger.log(Level.INFO, "Summary Report :: Exception occurred on populating System logs");
            }
        }
        finally {
        	// The virtualizer is cleaned up in finally so its swapped pages are released even when
        	// filling or export throws.
        	if(virtualizer != null){
            	virtualizer.cleanup();
            	map.remove("REPORT_VIRTUALIZER");
            }
            // Closing a ByteArrayOutputStream has no effect, so the returned stream still holds
            // the exported bytes.
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        return byteArrayOutputStream;
    }
}
