package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.home.ReportHomeView;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.xml.JaxenXPathExecuterFactory;

public class ReportUtil{
    
    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

    
    protected ArrayList<String> internalReservedTableList = new ArrayList<String>();
    
    /**
     * Fills the list on first use through initInternalReservedTables and keeps the result. If that
     * result is empty, the next call loads it again.
     */
    synchronized ArrayList<String> getInternalReservedTables() throws Exception
    {
    	synchronized(internalReservedTableList){
    		if(internalReservedTableList != null ){
    			if(internalReservedTableList.isEmpty()){
    				internalReservedTableList = initInternalReservedTables();	
    			}
    		}
    		return internalReservedTableList;
    	}
    }
    
    /**
     * Runs only on the bundled database. It grants the read-only user SELECT on every table in
     * schema public, then revokes it for each reserved table. The revokes must come after the
     * grant, because the schema-wide grant would otherwise give those tables back. Any failure is
     * only logged at INFO and never reaches the caller.
     */
    public void configureReadOnlyUser() throws Exception{
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();        
        if(dbAdapter.isBundledDB()){
            ArrayList<String> reservedTables = initReservedTableList();
            Properties dbProps = new Properties();
            FileInputStream fileIS = null;
            Connection connection = null;
            PreparedStatement preparedStatement = null ;
            ResultSet resultSet = null;
            try {
                fileIS = new FileInputStream(System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf");
                dbProps.load(fileIS);
                String url = dbProps.getProperty("url");
                String username = null;
    			String superUserName = null;
    			String superUserPassword = null;
                if(url==null){
                    throw new RuntimeException("" +
                                "Invalid URL configured for DB\t" +
                                "URL\t:" + url);
                    }
                username = dbProps.getProperty("rodatasource.username");
    			// The superuser name and password come from the first DBCredentialsAudit row. The
    			// password is stored encrypted and is decrypted before connecting.
    			DataObject dob = ResourcesUtil.getInstance().get("DBCredentialsAudit", (Criteria) null);
    			if(dob != null && dob.containsTable("DBCredentialsAudit")){
    				superUserName = (String) dob.getFirstValue("DBCredentialsAudit", "USERNAME");
    				superUserPassword = (String) dob.getFirstValue("DBCredentialsAudit", "PASSWORD");
    			}
    			superUserPassword = CryptoUtil.decrypt(superUserPassword);
    			
    			connection = DriverManager.getConnection(url, superUserName, superUserPassword);
    			preparedStatement = connection.prepareStatement("GRANT SELECT ON ALL TABLES IN SCHEMA public TO "+username+";");
    			preparedStatement.execute();
    			
    			for(String tableName : reservedTables){
                DatabaseMetaData meta = connection.getMetaData();    
                // Names are lowercased to match how the tables are stored in schema public. Only
                // tables that exist are revoked: a REVOKE on a missing table would throw, jump to
                // the catch and skip every remaining revoke.
                resultSet = meta.getTables(null, "public", tableName.toLowerCase(), new String[] {"TABLE"});
                if(resultSet.next()){
                    preparedStatement = connection.prepareStatement("REVOKE SELECT ON "+tableName.toLowerCase()+" FROM "+username+";");
      				preparedStatement.execute();
                    }
              }
            }
            catch (Exception exception) {
                logger.log(Level.INFO,"Report :: Exception while configuring readonly user",exception);
            }
            finally {
                try{
                    if (fileIS != null){
                        fileIS.close();
                    }
                    if(connection != null){
                        connection.close();
                    }
                    if(preparedStatement != null){
                        preparedStatement.close();
                    }
                    if(resultSet != null){
                        resultSet.close();
                    }
                   } catch (Exception exception) {
                    logger.log(Level.INFO,"Report :: Exception while configuring readonly user",exception);
                }
            }
        }else{
            logger.log(Level.INFO,"Report :: Warning: Kindly reconfigure readonly user");
        }
    }
    
    /**
     * Returns the visible ReportColumnDetails column ids for one column name. It searches the
     * submodules of the module and of its parent module whose table name matches. The result is
     * cached per module, table and column, against both tables, and an empty list is cached too.
     */
    public ArrayList<Long> getRCDColumnIDs(Long moduleId, String tableName, String columnName) throws Exception{
        List tableNameArrList = new ArrayList(2);
        tableNameArrList.add("ReportColumnDetails");
        tableNameArrList.add("ReportSubModules");
        ArrayList<Long> columnIdsList = (ArrayList<Long>)CacheUtil.getFromCache("RCD_Moduleid_"+moduleId+"_TableName_"+tableName+"_ColumnName_"+columnName,tableNameArrList,true);
        if(columnIdsList == null){
            columnIdsList = new ArrayList<Long>();
            Criteria reportSubModulesCri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0);
            Long parentModuleID = getParentReportModuleIdByModuleId(moduleId);
            if(parentModuleID!=null){
                reportSubModulesCri = reportSubModulesCri.or(new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), parentModuleID, 0)); 
            }
            // Applied after the OR, so the filter reads (module OR parent module) AND table name.
            reportSubModulesCri = reportSubModulesCri.and(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0));
                
            ArrayList<Long> subModuleArr = new ArrayList<Long>();
            Iterator itr = getReportSubModules().getRows("ReportSubModules",reportSubModulesCri);
            while(itr.hasNext()) { 
                Row row = (Row) itr.next();
                Long subModuleID = row.getLong("SUBMODULE_ID");
                subModuleArr.add(subModuleID);            
            }
            
    
            Object[] array = subModuleArr.toArray();
            Criteria rcdCriteria = new  Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), array, 8);
            rcdCriteria = rcdCriteria.and(new  Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, 0));
            rcdCriteria = rcdCriteria.and(new  Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS"), Boolean.TRUE, 0));
    
            itr = getAllReportColumnDetails(moduleId).getRows("ReportColumnDetails", rcdCriteria);
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                Long columnID = (Long)row.getLong("COLUMN_ID");
                columnIdsList.add(columnID);
            }
            CacheUtil.addToCache("RCD_Moduleid_"+moduleId+"_TableName_"+tableName+"_ColumnName_"+columnName,columnIdsList,tableNameArrList);
        }
       return columnIdsList;
    }
    
    /**
     * Collects the distinct MAP2SUBMODULE ids reached from request UDF tables in this module. For
     * "refer" it also takes Request_Additional_Fields tables whose alias has a reference entity.
     * It also matches each table's archive copy, so Request_Additional_Fields1 also matches
     * Arc_Request_Additional_Fields1. The result is cached per module and field type.
     */
    public ArrayList<Long> getRequestUDFFieldsSubModuleIDs(String fieldType, Long moduleid) throws Exception{
        List tableNameArrList = new ArrayList(3);
        tableNameArrList.add("ColumnAliases");
        tableNameArrList.add("ReportColumnDetails");
        tableNameArrList.add("ReportSubModules");
        ArrayList subModulesIdList = (ArrayList)CacheUtil.getFromCache("UDFFields_SubMouduleIDs_"+moduleid+"_FieldType_"+fieldType,tableNameArrList,true);

        if(subModulesIdList == null){
            Criteria udfCri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Multi_Fields*", 2);
            if("refer".equals(fieldType)){
                udfCri = udfCri.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Additional_Fields*", 2)); 
                // Added after the OR, so it filters both table-name patterns, not only the
                // additional fields.
                udfCri = udfCri.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), null, 1));    
            }

            Iterator udfitr = getColumnAliasesDO(udfCri).getRows("ColumnAliases");
            subModulesIdList = new ArrayList();
            while(udfitr.hasNext()){
                Row row = (Row)udfitr.next();
                String tableName = (String)row.getString("TABLENAME");                    
                Criteria subModuleCri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleid, 0);
                Criteria tableNameCri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0);
                if("refer".equals(fieldType)){
                    tableNameCri = tableNameCri.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "Arc_"+tableName, 0));    
                }
                subModuleCri = subModuleCri.and(tableNameCri);                
                ArrayList<Long> subModuleArr = new ArrayList<Long>();
                Iterator subModuleItr = getReportSubModules().getRows("ReportSubModules", subModuleCri);
                while(subModuleItr.hasNext()){
                    Row subModuleRow = (Row)subModuleItr.next();
                    Long subModuleID = subModuleRow.getLong("SUBMODULE_ID");
                    subModuleArr.add(subModuleID);                
                }                
                Object[] subModuleIdarrays = subModuleArr.toArray();
                Criteria subModuleIDCriteria = new  Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleIdarrays, 8);
                // Skips column rows whose MAP2SUBMODULE is -1.
                subModuleIDCriteria = subModuleIDCriteria.and(new  Criteria(Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE"), Integer.valueOf(-1), 1));
                
                Iterator itr = getAllReportColumnDetails(moduleid).getRows("ReportColumnDetails", subModuleIDCriteria);
                while(itr.hasNext()){
                    Row reportColumnRow = (Row) itr.next();
                    Long subModuleID = (Long)reportColumnRow.getLong("MAP2SUBMODULE");
                    // The same target submodule can be reached from several UDF tables; each id is
                    // kept once.
                    if(!subModulesIdList.contains(subModuleID)){
                        subModulesIdList.add(subModuleID);
                    }
                }
            }
            CacheUtil.addToCache("UDFFields_SubMouduleIDs_"+moduleid+"_FieldType_"+fieldType,subModulesIdList,tableNameArrList);
        }
        return subModulesIdList;
    }
    
    /**
     * Selects the alias columns matching the given criteria. Any failure is logged and thrown on
     * to the caller.
     */
    public DataObject getColumnAliasesDO(Criteria criteria) throws Exception {
          try {
              SelectQuery columnAliasesSql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
              columnAliasesSql.setCriteria(criteria);
              return DataAccessUtil.getInstance().get(columnAliasesSql);
          }catch(Exception ex) {
              logger.log(Level.SEVERE, "Exception in getColumnAliasesDO {0}", ex);
              ex.printStackTrace();
              throw ex;
          }
      }
    
    /**
     * Resolves the request-related report module names to ids, in the order of the array below.
     * The list is cached against Report_Modules.
     */
    public ArrayList<Long> getRequestReportModuleIds() throws Exception{
        List tableNameArrList = new ArrayList(1);
        tableNameArrList.add("Report_Modules");
        ArrayList reportModulesIdList = (ArrayList)CacheUtil.getFromCache("Request_Report_ModuleIds",tableNameArrList,true);
        if(reportModulesIdList == null){
            reportModulesIdList = new ArrayList();
            String[] requestModuleNameArr = new String[] {"sdp.home.summary.allRequestsTitle","sdp.header.timespent","sdp.report.title.incidentrequest","sdp.requests.viewrequest.servicerequests","sdp.folder.timeAnalysis.status","sdp.folder.timeAnalysis.technician","sdp.folder.timeAnalysis.group","request.metrics.report","request.tasks","request.reports.notes","request.reports.conversation","sdp.archive.arcRequests"};
            for(int i=0;i<requestModuleNameArr.length;i++){
                reportModulesIdList.add(getModuleIdByName(requestModuleNameArr[i],true));
            }
            CacheUtil.addToCache("Request_Report_ModuleIds",reportModulesIdList,tableNameArrList);
        }
        return reportModulesIdList;
    }
    
  /**
   * True only when a CustomReport_Details row exists for the report with REPORTTYPE_ID 2.
   */
  public boolean isValidCustomQueryReport(Long reportId) throws Exception {
    Criteria crit = new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, 0);
    crit = crit.and(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), 2L, 0));
    DataObject dObj = DBUtilities.getInstance().getRows("CustomReport_Details", crit);
    if (dObj.containsTable("CustomReport_Details")) {
      return true;
    }
    return false;
  }
  
  /**
   * Builds a map from lowercased table name to (lowercased column name to HREFID), cached against
   * ReportColumnDetails and ReportSubModules. It stays null when the query returns no rows.
   */
  public HashMap<String, HashMap<String, Long>> getHREFMap() throws Exception {
    List<String> tableNames = new ArrayList<String>();
    tableNames.add("ReportColumnDetails");
    tableNames.add("ReportSubModules");
    HashMap<String, HashMap<String, Long>> hrefTableColumnMap = 
      (HashMap<String, HashMap<String, Long>>)CacheManager.getCacheRepository().getFromCache("REPORTS_HREF_COLUMNS", tableNames,true);
    DataObject hrefTableColumnDO = null;
    if (hrefTableColumnMap == null) {
      HashMap<Long, HashMap<String, Long>> hrefReportColumnDetails = new HashMap<Long, HashMap<String, Long>>();
      SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
      selectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
      selectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
      selectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "HREFID"));
      selectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
      selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
      selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
      Join reportSubModuleJoin = new Join("ReportColumnDetails", "ReportSubModules", new String[] { "SUBMODULE_ID" }, new String[] { "SUBMODULE_ID" }, 1);
      selectQuery.addJoin(reportSubModuleJoin);
      Criteria hrefCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "HREFID"), null, 1);
      Criteria reportSubModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), null, 1);
      Criteria reportColumnDetailsCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), null, 1);
      hrefCriteria.and(reportSubModuleCriteria.and(reportColumnDetailsCriteria));
      selectQuery.setCriteria(hrefCriteria);
      hrefTableColumnDO = DataAccessUtil.getInstance().get(selectQuery);
      Iterator reportColumnIter = hrefTableColumnDO.getRows("ReportColumnDetails");
      while (reportColumnIter.hasNext()) {
        Row reportColumnRow = (Row)reportColumnIter.next();
        Long subModuleId = reportColumnRow.getLong("SUBMODULE_ID");
        String columnName = reportColumnRow.getString("COLUMN_NAME");
        Long hrefId = reportColumnRow.getLong("HREFID");
        if (subModuleId != null && columnName != null && 
          !columnName.isEmpty() && hrefId != null) {
          // Names are lowercased before the filter and as map keys. For example, CREATEDTIME
          // becomes createdtime, contains "time" and is left out, while STATUSID is stored as
          // statusid.
          String tempColName = columnName.toLowerCase();
          if (!tempColName.contains("time") && !tempColName.contains("title") && !tempColName.contains("is_fr_overdue") && !tempColName.contains("isfcr") && 
            !tempColName.contains("isoverdue") && !tempColName.contains("projectcode"))
            if (hrefReportColumnDetails.get(subModuleId) != null) {
              ((HashMap<String, Long>)hrefReportColumnDetails.get(subModuleId)).put(tempColName, hrefId);
            } else {
              HashMap<String, Long> columnUrlMap = new HashMap<String, Long>();
              columnUrlMap.put(tempColName, hrefId);
              hrefReportColumnDetails.put(subModuleId, columnUrlMap);
            }  
        }
      } 
      if (!hrefTableColumnDO.isEmpty()) {
        hrefTableColumnMap = new HashMap<String, HashMap<String, Long>>();
        Iterator reportSubModuleIter = hrefTableColumnDO.getRows("ReportSubModules");
        while (reportSubModuleIter.hasNext()) {
          Row reportSubModuleRow = (Row)reportSubModuleIter.next();
          String tableName = reportSubModuleRow.getString("TABLE_NAME");
          Long subModuleId = reportSubModuleRow.getLong("SUBMODULE_ID");
          if (subModuleId != null && tableName != null) {
            if (!tableName.isEmpty()) {
              tableName = tableName.toLowerCase();
              // When several submodules share a table name, only the first one read is kept. A
              // table whose submodule has no link columns maps to null.
              if (hrefTableColumnMap.get(tableName) == null)
                hrefTableColumnMap.put(tableName, hrefReportColumnDetails.get(subModuleId)); 
            } 
          }
        } 
      } 
      CacheManager.getCacheRepository().addToCache("REPORTS_HREF_COLUMNS", hrefTableColumnMap, tableNames);
    } 
    return hrefTableColumnMap;
  }
  
  /**
   * Loads a compiled report from the given path. The properties below go on the shared default
   * context, so every report using that context sees them, not only this one. Missing fonts are
   * ignored instead of failing the fill. White page backgrounds are turned off for HTML,
   * Graphics2D and XLS export, and XPath queries use the Jaxen executer.
   */
  public JasperReport getJasperReport(String jasperFile) throws JRException {
    JasperReport jasperReport = (JasperReport)JRLoader.loadObject(new File(jasperFile));
    DefaultJasperReportsContext defaultJasperReportsContext = DefaultJasperReportsContext.getInstance();
    defaultJasperReportsContext.setProperty("net.sf.jasperreports.awt.ignore.missing.font", 
        String.valueOf(Boolean.TRUE));
    defaultJasperReportsContext.setProperty("net.sf.jasperreports.export.html.white.page.background", 
        String.valueOf(Boolean.FALSE));
    defaultJasperReportsContext.setProperty("net.sf.jasperreports.export.graphics2d.white.page.background", 
        String.valueOf(Boolean.FALSE));
    defaultJasperReportsContext.setProperty("net.sf.jasperreports.export.xls.white.page.background", 
        String.valueOf(Boolean.FALSE));
    JRPropertiesUtil.getInstance(defaultJasperReportsContext).setProperty("net.sf.jasperreports.xpath.executer.factory", JaxenXPathExecuterFactory.class.getName());
    jasperReport.setJasperReportsContext(defaultJasperReportsContext);
    return jasperReport;
  }
  
  /**
   * A null or empty report id, or a user without the ReportConfigAdmin role, always gets true. For
   * ReportConfigAdmin users the answer is false unless the report appears in one of the Vector
   * values of reportFolderDetails. In that case the matching view's canEdit flag decides. The id
   * must parse as a long, or parseLong throws NumberFormatException.
   */
  public boolean canReportAdminGenerateReport(String reportID, HashMap reportFolderDetails) throws Exception {
    boolean canEdit = true;
    if (reportID != null && !reportID.isEmpty()) {
      if (!ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin"))
        return canEdit; 
      canEdit = false;
      for (Object object : reportFolderDetails.values()) {
        if (object instanceof java.util.Vector) {
          for (Object object1 : (Vector) object) {
              if (object1 instanceof ReportHomeView) {
              ReportHomeView reportHomeView = (ReportHomeView)object1;
              if (reportHomeView.report_id.equals(Long.parseLong(reportID))) {
                canEdit = reportHomeView.canEdit;
                break;
              } 
            } 
          } 
        } 
      } 
    } 
    return canEdit;
  }
  
  /**
   * Turns a false answer from canReportAdminGenerateReport into a ReportException with code 70008.
   */
  public void validateIfReportAdminAllowed(String reportId, HashMap reportFolderDetails) throws Exception {
    if (!getInstance().canReportAdminGenerateReport(reportId, reportFolderDetails))
      throw new ReportException("Not Authorised: The requested report cannot be edited or generated by the user.", Long.valueOf(70008L)); 
  }
  
  /**
   * True only when the customizeExcel setting is present and its text parses as true, ignoring
   * case. A failure reading the settings is rethrown unchecked.
   */
  public boolean isRemoveExcelDatePersonalization() {
    Object temp = null;
    try {
      temp = getInstance().getReportSettingVariables().get("customizeExcel");
    } catch (Exception e) {
      throw new RuntimeException(e);
    } 
    return (temp != null && Boolean.parseBoolean(temp.toString()));
  }
}
