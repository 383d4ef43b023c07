package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.JSONUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import net.sf.jasperreports.engine.JasperPrint;
import org.json.JSONObject;

public class ReportUtil {

	private static Logger logger = Logger.getLogger(ReportUtil.class.getName());
	/**
	 * Static, so every ReportUtil instance reads and sets the same flag, even though the accessors
	 * are instance methods.
	 */
	private static boolean isSceduleReportRunning = false;
	private String ellipsis = "..."; 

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
	
}
