package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class act as a utility to the Report Designer
 */
public class ReportUtil
{
    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());
    public static String reportsBaseTable = "CustomReport_Details";
    public static String reportsBaseTablePKColumn = "REPORTID";
    
	private ByteArrayOutputStream generateReport(Long reportId, Long userId, String reportFormat, Long accountId, Long siteId) throws Exception
	{
		ByteArrayOutputStream byteArrayOutputStream = null;
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);

    	Properties prop = new Properties();
		// The locale above comes from the caller's user, but the report is built as the system
		// user.
		userId = ServiceDeskUtil.getInstance().getSystemUser();
		prop.setProperty("user_id",""+userId);
		prop.setProperty("reportId",""+reportId);
		prop.setProperty("report_type",reportFormat );	
		if(ReportUtil.getInstance().isOrgLogoEnabled()){
			String icon= ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
			prop.setProperty("logo",icon);
		}	
		String fpath= SDDataManager.getInstance().getRootDir() +"integration"+File.separator+"custom_schedule_reports";
		if(!(new File(fpath)).isDirectory())
			new File(fpath).mkdir();
		String reportFile=null;
		HashMap<String,Object> report= (HashMap<String,Object>)ReportDataUtil.getInstance().getReports().get(reportId);
		Long helpdeskId=MDHThreadLocal.getHelpdesk();
		// An unknown report id skips generation and returns null.
		if(report!=null)
		{
			String reportTitle=(String)report.get("REPORT_TITLE");	
			// Commas, quotes and ampersands become underscores, so "Q1, Sales & Ops" becomes "Q1_
			// Sales _ Ops". The result is then tried as a bundle key, and the sanitized title is
			// kept when no key matches.
			reportTitle=reportTitle.replace(',','_');
			reportTitle=reportTitle.replace('\'','_');
			reportTitle=reportTitle.replace('"','_');
			reportTitle=reportTitle.replace('&','_');
			// The image file name combines the report and helpdesk ids, for example 42_7_csh.png,
			// so different helpdesks do not share one file.
			prop.setProperty("graph_path", fpath+File.separator+reportId+"_"+helpdeskId+"_csh.png");
			SDResourceBundle bnd = new SDResourceBundle(locale);
			try {
				reportTitle =bnd.getString(reportTitle);
			} 
			catch(Exception e) {}
			Long reportType=(Long)report.get("REPORTTYPE_ID");
			logger.log(Level.FINE, "Report :: REPORT_TYPE = {0}", reportType);
			// User properties are cleared both before and after generation, so this run starts and
			// ends with none set for the system user.
			ReportUtil.getInstance().clearUserProperties(userId);
			CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
			ServiceDeskUtil.getInstance();
			if(ServiceDeskUtil.isMSPLicense()){
				Properties crdProp = crd.getProperties();
				if(crdProp == null){
					crdProp = new Properties();	
					crd.setProperties(crdProp);
				}
				if(accountId == null)
				{
					// With an MSP license a missing account becomes 0. A null site id is written
					// as the text "null".
					accountId = new Long(0);
				}
				crdProp.setProperty("account_id",""+accountId );
				crdProp.setProperty("site_id",""+siteId );
				prop.setProperty("account_id", ""+accountId);
				prop.setProperty("site_id", ""+siteId );
			} 
			// REPORTTYPE_ID must be non-null, or equals throws. Types 3 and 4 both use the matrix
			// generator, and any unlisted type falls through to the SQL report with all pages
			// exported.
			if(reportType.equals(new Long(3)) || reportType.equals(new Long(4))){
				byteArrayOutputStream = crd.generateMatrixReportCompiledJasper(null,prop);
			}else if(reportType.equals(new Long(1))){
				byteArrayOutputStream = crd.generateReportCompiledJasper(null,prop);
			}else if(reportType.equals(new Long(5))){
				byteArrayOutputStream = crd.generateCompiledSummaryReport(null, prop);
			}else if(reportType.equals(new Long(6))){
				AuditReportUtil autil = new AuditReportUtil(userId);
				byteArrayOutputStream = autil.generateCompiledReport(null, prop);	
			}else {
				prop.setProperty("EXPORT_ALL_PAGES", "true");															
				byteArrayOutputStream =DesignerObject.getDesignerObject(userId).generateSQLReport(null,reportTitle,true,prop,new DefaultReportCustomizer(),true);										
			}
		}
		ReportUtil.getInstance().clearUserProperties(userId);
		return byteArrayOutputStream;
	}
	public DataObject getReportSubModules() throws Exception{
		ArrayList<String> table = new ArrayList<>();
		table.add(new String("ReportSubModules"));
		// On a cache miss, all sub module rows are loaded once and cached under the table list.
		DataObject subModuleDO =(DataObject)CacheUtil.getFromCache("ReportSubModules",table,false);
        if (subModuleDO == null) {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		subModuleDO = DataAccessUtil.getInstance().get(sql);
        CacheUtil.addToCache("ReportSubModules", subModuleDO, table);
        }
		return subModuleDO;
	}
	public Boolean isTextAreaColumn(String columnName,String submoduleID) throws Exception{
		if(submoduleID==null) {
			return false;
		}
		DataObject subModulesDO = getReportSubModules();
		Row submoduleRow=subModulesDO.getRow("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), submoduleID, 0));
		String tableName =(String)submoduleRow.get("TABLE_NAME");
		ArrayList escapeColumns=ResourcesUtil.getInstance().getEscapeColumns();
		// Escape columns are listed as "TABLE.COLUMN", so the sub module's table name is prefixed.
		Boolean isTextAreaColumn= escapeColumns.contains(tableName+"."+columnName);
		return isTextAreaColumn;
	}
	public String replaceEncryptionMethods(String reportQuery) throws Exception  {
	    Long userID = ServiceDeskUtil.getInstance().getUserId();
	    SDResourceBundle bnd = new SDResourceBundle(this.getLocale(userID));
	    try
	    {
			int columnPosition =0;
			String endChar = ")";
			String encryptionMethod = "pgp_sym_decrypt(";
			String dbserver = ReportUtil.getInstance().getActiveDBServer();
        	if("mssql".equalsIgnoreCase(dbserver))
				{
					encryptionMethod = "decryptbykeyautocert(";
					// For this server the column is the third argument, and the call is taken to
					// end with ") " including the space.
					columnPosition =2;
					endChar =") ";
				}
			while(reportQuery.contains(encryptionMethod))
			{
				// escape the bracket so the method name can be used as a split regex
				encryptionMethod = encryptionMethod.replace("(","\\(");
				String[] splitQuery = reportQuery.split(encryptionMethod);
				// Index 1 is the text after the first match. It is cut at the first endChar, so
				// any bracket inside the arguments ends the argument list early.
				String functionContent = splitQuery[1];
				int endIndex = functionContent.indexOf(endChar);
				String functionAppendedName=functionContent.substring(0, endIndex);
				String[] params = functionAppendedName.split(",");
				String columnName =params[columnPosition];
				logger.log(Level.FINE, "Report :: Decrypted columns {0}", columnName);
				// The unescaped name is restored because the loop condition and the literal
				// replace below need the plain text, not the regex form.
				encryptionMethod =encryptionMethod.replace("\\(","(");
				// Swaps the whole call for the chosen argument. For example,
				// "pgp_sym_decrypt(col,key)" becomes "col": the text after the call is
				// "col,key)...", which is cut at the first ")" and split on commas. String.replace
				// swaps every identical call in one pass.
				reportQuery = reportQuery.replace(encryptionMethod+functionAppendedName+endChar, columnName);
			}
			// If any call survives, the whole query is replaced by the localized error text. Any
			// exception while parsing does the same.
			if(reportQuery.contains(encryptionMethod))
				{
					reportQuery = bnd.getString("sdp.reports.query.replacementerror");
				}
	    }catch(Exception e)
	    {
	    	reportQuery = bnd.getString("sdp.reports.query.replacementerror");
	    	e.printStackTrace();
	    }
	    return reportQuery;
	}
	
	public String getNoDataMessage() {
		return getNoDataMessage(Boolean.FALSE);
	}
	
	public String getNoDataMessage(boolean isWidget) {
		String noDataMessage = "No data to display";
		try {
			ResourcesUtil rsUtil = ResourcesUtil.getInstance();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil.getLocale(userId));			
			if(isWidget) {
				noDataMessage = bnd.getString("sdp.common.nodata");
			}
			else {
				noDataMessage = bnd.getString("sdp.report.nodatamessage");
			}
		} catch ( Exception e ) {
			logger.log(Level.INFO, "Report :: Exception in getting no data message key: {0} ", e.getMessage() );
			noDataMessage = "No data to display";
		}
		return noDataMessage;
	}
    public SelectQueryImpl getBaseTableAsJoininSQ(String childTableName , String childPKColumnName) throws Exception
    {
              SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(reportsBaseTable));
              String [] bs1 = {reportsBaseTablePKColumn};
              String [] rf1 = {childPKColumnName};
              Join join1 = new Join(reportsBaseTable,childTableName,bs1,rf1,2);
              sql.addJoin(join1);
      return sql;
    }
    public static Long getReportModuleId(String internalCiType) {
    	// Returns 0 when the module is not found or any error occurs.
    	Long moduleId =0l;
    	try {
    		String moduleName =getReportModuleNameFromInternalCiType(internalCiType);
    		DataObject reportDataObject = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, 0));
    		if ( reportDataObject !=null && !reportDataObject.isEmpty() ){
    			Row reportRow =reportDataObject.getFirstRow("Report_Modules");
    			moduleId = (Long)reportRow.get("MODULE_ID");
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return moduleId;

    }
    public ArrayList<Long> getUserSubModuleIds() throws Exception{
		ArrayList<Long> subModuleIDs= new ArrayList<>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "UserAdditionalFields", 0);
		sql.setCriteria(subModuleCriteria);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		// Returns an empty list when no sub module uses UserAdditionalFields.
		if(dObject.containsTable("ReportSubModules") ) {
			Iterator it = dObject.getRows("ReportSubModules");
			Row subModuleRow =null;
			while(it.hasNext()) {
				subModuleRow = (Row)it.next();
				subModuleIDs.add((Long)subModuleRow.get("SUBMODULE_ID"));
			}
		}
		return subModuleIDs;
	}

    public void updateUserRelatedRCDetails(String oldcolumnName,String newColumnName,ArrayList<Long> subModuleids) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addJoin(new Join("ReportSubModules", "ReportColumnDetails", new String[] { "SUBMODULE_ID" }, new String[] { "SUBMODULE_ID" }, 1));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		String techPrefix ="Tech_";
		// Under an SCP license, technician columns carry this prefix instead of "Tech_".
		if(ServiceDeskUtil.isSCPLicense()){
			techPrefix ="SupportRep_";
		}
		Criteria encryptedCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"),subModuleids.toArray(),8);	
		Criteria displayCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), oldcolumnName, 2);
		displayCriteria= displayCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),"User_"+ oldcolumnName, 2));
		displayCriteria= displayCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),techPrefix+ oldcolumnName, 2));
		encryptedCriteria= encryptedCriteria.and(displayCriteria);
		sql.setCriteria(encryptedCriteria);
		Long userReportModuleId = getReportModuleId("User");
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ReportSubModules") ) {
			// sub modules of other modules: keep the user / technician prefix
			Iterator submoduleit =dObject.getRows("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), userReportModuleId, 1));
			while(submoduleit.hasNext()) {
				Row subModuleRow=(Row)submoduleit.next();
				Long subModuleId = (Long)subModuleRow.get("SUBMODULE_ID");
				
				Iterator colIterator= dObject.getRows("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId,0));
				while(colIterator.hasNext()) {	
					String newColumnNameTemp="";
					Row reportColRow = null;
					reportColRow = (Row)colIterator.next();
					String reportColumnName = (String) reportColRow.get("DISPLAY_NAME");
					if (reportColumnName.startsWith("User_")) {
						newColumnNameTemp = "User_" + newColumnName;
					} else if (reportColumnName.startsWith(techPrefix)) {
					  newColumnNameTemp = techPrefix + newColumnName;
					}
					reportColRow.set("DISPLAY_NAME", newColumnNameTemp);
					dObject.updateRow(reportColRow);
				}
			}
			// Columns of the user module itself take the new name with no prefix.
			Iterator usersubmoduleit =dObject.getRows("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), userReportModuleId, 0));
			while(usersubmoduleit.hasNext()) {
				Row subModuleRow=(Row)usersubmoduleit.next();
				Long subModuleId = (Long)subModuleRow.get("SUBMODULE_ID");
				Iterator colIterator= dObject.getRows("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId,0));
				while(colIterator.hasNext()) {					
					Row reportColRow = null;
					reportColRow = (Row)colIterator.next();
					reportColRow.set("DISPLAY_NAME", newColumnName);
					dObject.updateRow(reportColRow);
				}
			}
			// Every row changed above is written in this single update.
			DataAccessUtil.getInstance().update(dObject);
			
		}
	}
   public static String getReportModuleNameFromInternalCiType(String ciTypeName) throws Exception {

	   SelectQuery sql = new SelectQueryImpl(Table.getTable("InternalCIType"));
		sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPEID"));
		sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPENAME"));
		sql.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
		sql.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
		sql.addJoin(new Join("InternalCIType", "CIType", new String[] { "TYPEID" }, new String[] { "TYPEID" }, 1));
		sql.setCriteria(
				new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), ciTypeName, 0));
		
		DataObject dObj = ResourcesUtil.getInstance().get(sql);
		
		if(dObj.containsTable("CIType")) {
			// Returns the CIType name joined on TYPEID, or null when the internal type has no
			// match.
			return (String) dObj.getFirstRow("CIType").get("TYPENAME");
		}
		return null;
   }
   public String revertSpecialCharacters(String text)
   {
	   if(text!=null){
		   text=text.replace("&lt;","<");
		   text=text.replace("&gt;",">");
		   text=text.replace("&quot;","\"");
		   // "&amp;" is decoded after the other entities, so "&amp;lt;" ends as "&lt;", not "<".
		   text=text.replace("&amp;","&");
		   // Non-breaking spaces are removed, not turned into spaces.
		   text=text.replace("&nbsp;","");
		   text=text.replace("&#39;","'");
		} 
		return text;
   }

/**
 * This method is used to execute the report query and return the resultset
 * 
 * @param query
 * 			Query to be executed
 * @param connection
 * 			Needed to create the statement
 * 
 * @return result set
 * 
 * @throws SQLException
 */
    static ResultSet executeReportQuery(String query, Connection connection) throws SQLException
    {
        int timeout = 0;
        ResultSet resultSet = null;
        try
        {
            timeout = connection.getNetworkTimeout();
            // The report timeout is in minutes and the network timeout is in milliseconds, so 5
            // minutes gives 300000.
            connection.setNetworkTimeout(null,  ((ReportStabilityUtil.getInstance().getReportTimeOut().intValue() * 60000)));
            resultSet = connection.createStatement().executeQuery(query);
        }
        finally
        {
        	// The previous timeout is restored in finally, so it comes back even when the query
        	// throws.
        	connection.setNetworkTimeout(null,  timeout);
        }
        return resultSet;
    }

/**
 * This method is used to execute the report query and return the result set
 * 
 * @param query
 * 				Query to be executed
 * @param statement
 * 				Statement used to execute the query
 * 
 * @return ResultSet
 * 
 * @throws SQLException
 */
    static ResultSet executeReportQuery(String query, Statement statement) throws SQLException
    {
    	// The query timeout is in seconds, so 5 minutes gives 300.
    	statement.setQueryTimeout(ReportStabilityUtil.getInstance().getReportTimeOut().intValue() * 60);
        return statement.executeQuery(query);
    }

/**
 * Returns the given string unchanged.
 * 
 * @param string
 * 
 * @return the same string
 */
    String removeNonPrintableCharacters(String string)
    {
        return string;
    }

/**
 * Builds the expression text that shows a numeric date element in the user's time zone.
 * 
 * @param element
 * @param nullValue
 * @param dateFormat
 * 
 * @return expression text
 * 
 * @throws Exception
 */
    String getExpressionTextTimeZoneBased(String element, String nullValue, String dateFormat) throws Exception
    {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if(userId == null)
        {
            userId = ServiceDeskUtil.getInstance().getSystemUser();
        }
        // Builds expression source text, not a value. A null or non-positive element shows
        // nullValue. nullValue and dateFormat go inside double quotes, so they must not contain a
        // double quote. The user id is fixed into the text when it is built, falling back to the
        // system user.
        return element + " != null ? ( " + element + ".longValue() <= 0 ? \"" + nullValue + "\" : com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new Long(" + element + ") ,\"" + dateFormat + "\",Long.valueOf(" + userId + "))) : \"" + nullValue + "\"";
    }

/**
 * Builds the expression text that shows a Date element in the user's time zone.
 * 
 * @param element
 * @param nullValue
 * @param dateFormat
 * 
 * @return expression text
 * 
 * @throws Exception
 */
    String getExpressionTextTimeZoneBased(String element, String nullValue, String dateFormat, boolean isDate) throws Exception
    {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // The element must be a Date. The isDate flag is never read and only selects this
        // overload.
        return element + " != null ? ( new Long(" + element + ".getTime()) <= 0 ? \"" + nullValue + "\" : com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new Long(" + element + ".getTime()) ,\"" + dateFormat + "\",Long.valueOf(" + userId + "))) : \"" + nullValue + "\"";
    }
}
