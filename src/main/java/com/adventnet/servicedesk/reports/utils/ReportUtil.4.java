package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportUtil {

	private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

	public static ColumnData getGroupColumn(String query, ResultSetMetaData rsm) throws Exception {
		ColumnData cd = null;

		if (query == null) {
			return null;
		}

		try {
			String columnName = query.toLowerCase().split(" order ")[1].trim().split("by")[1].trim().split(",")[0].trim();

			int group_column = -1;
			try {
				group_column = Integer.parseInt(columnName.split(" ")[0].trim()); // No I18N
			}
			catch(Exception e) {
				if (columnName.startsWith("'")) {
					columnName = columnName.substring(1, columnName.length()-1);
					if (columnName.indexOf("'") > 0) {
						columnName = getExactColumnName(columnName);
					}
				}

				int cnt = rsm.getColumnCount();

				String columnNameWithOutKeyWords = columnName.split(" ")[0].trim();	

				int columnNameIndex = query.toLowerCase().indexOf(columnNameWithOutKeyWords);

				String columnNames = query.substring(columnNameIndex + columnNameWithOutKeyWords.length());

				columnNames = (columnNames.trim().length() > 0)?columnNames:null; 
				String columnToBeCompared = columnNameWithOutKeyWords;
				if(columnNameWithOutKeyWords.contains(".")){
					columnToBeCompared = columnNameWithOutKeyWords.substring(columnNameWithOutKeyWords.indexOf(".")+1);
				}

				if (columnNames != null && !(columnNames.startsWith(" limit "))) {
					if ((!columnNames.startsWith("\"")) || (columnNames.startsWith("'"))) {
						String quote                    =  columnNames.contains("\"") ? "\"" : "'" ; //No I18N
						String aliasName				=  columnNames;
						if(columnNames.contains(","))
						  aliasName = columnNames.substring(0, columnNames.indexOf(","));
						columnToBeCompared = aliasName.substring(aliasName.indexOf(quote)+1,StringUtil.getInstance().getIndex(aliasName, quote, "last", "start"));
					}
				}
				for (int i = 1; i <= cnt; i++) {
					if (rsm.getColumnName(i).equals(columnToBeCompared) ) {
						group_column = i;
						break;
					}
					else if (rsm.getColumnName(i).toLowerCase().equals(columnToBeCompared))
					{
						group_column = i;
						break;
					}
				}
			}      

			if (group_column != -1) {
				cd = new ColumnData();
				cd.COLUMN_INDEX = group_column;
				cd.COLUMN_NAME = rsm.getColumnName(group_column);
				cd.DISPLAY_NAME = rsm.getColumnLabel(group_column);
				cd.DATA_TYPE =  rsm.getColumnClassName(group_column);
			}
		}
		catch(Exception e) {
			logger.log(Level.FINE,"Report :: NO Group Column Found"); //No I18N
		}
		return cd;
	}
	
	public ArrayList getSQLColumnDetails(ResultSetMetaData rsm, ColumnData ignoreColumn) throws Exception {
		ArrayList cols = null;
		ColumnData cd = null;
		try {
			int cnt = rsm.getColumnCount();
			cols = new ArrayList(cnt);
			for (int i = 1; i <= cnt; i++) {
				if(ignoreColumn.COLUMN_INDEX != i) {
					cd = new ColumnData();
					cd.COLUMN_INDEX = i;
					cd.COLUMN_ID = new Integer(i).toString();
					cd.COLUMN_NAME = rsm.getColumnName(i);
					cd.DISPLAY_NAME = rsm.getColumnLabel(i);
					cd.DATA_TYPE =  rsm.getColumnClassName(i);
					cols.add(cd);
				}
			}
	  	}
	  	catch(Exception e) {
			logger.log(Level.FINE,"Report :: NO Group Column Found"); //No I18N
	  	}
	  	return cols;	
	}
	
	private static String getExactColumnName(String columnName) throws Exception {
		int length = columnName.length();
		for (int i = 0; i < length; i++)  {
			if (columnName.charAt(i) == '\'')  {
				columnName = columnName.substring(0, i); break;
			}
		}
		return columnName;
	}

	
	public static String removeUnwantedEmptySpaces(String query){
		
		String splitby = " ";
		String[] sqlWords = query.split(splitby);
		StringBuffer trimmedSQLQuery = new StringBuffer();
		int size = sqlWords.length;
		
		for(int i=0;i<size;i++){
			if(!sqlWords[i].trim().equals("")){
				trimmedSQLQuery.append(splitby + sqlWords[i].trim());
			}
		}
		return trimmedSQLQuery.toString();
	}

    public static ArrayList getSQLColumns(String query) throws Exception {
        return getSQLColumns(query,true,Locale.US);
    }

	public static ArrayList getSQLColumns(String query, boolean parseDateFunction, Locale locale) throws Exception {
		query = removeUnwantedEmptySpaces(query);
		
		Vector date_columns= null;
		
		if(parseDateFunction){
		  Properties sprop = parseDateColumns(query);
		  query = (String)sprop.get("SQL");
		  date_columns = (Vector)sprop.get("DATE_FUNCTION_CI");
		}
		
		ArrayList sqlCols = null;
		
		StringUtil strUtil = StringUtil.getInstance();
		int whereLastIndex = strUtil.getIndex(query,"where","last","start");
        int groupByIndex = strUtil.getIndex(query,"group by", "last","start");
        int orderByIndex = strUtil.getIndex(query,"order by","last","start");

		if(whereLastIndex == -1 && (orderByIndex > 0 || groupByIndex > 0)){ //if the where clause has not been included.       
            orderByIndex = groupByIndex == -1 ? orderByIndex: groupByIndex;
			StringBuffer buff = new StringBuffer(query);
			buff.insert(orderByIndex,' ');
			buff.insert(orderByIndex + 1,"where (1=0) ");
			query = buff.toString();
		}else if(whereLastIndex == -1 && query.toLowerCase().indexOf("from") > 0 ){ //If no over all table criteria has been mentioned.
			query = query+" where 1 = 0";
		}
		
		if (whereLastIndex > 0 )  {
			StringBuffer buff = new StringBuffer(query);
			buff.insert(( whereLastIndex + 6),' ');//inserting after where
			buff.insert(( whereLastIndex + 7),'(');//inserting after where
            orderByIndex = groupByIndex == -1 ? orderByIndex: groupByIndex;
			if(orderByIndex == -1) 
			buff.append(") and (1 = 0) ");
			else
			buff.insert(orderByIndex,") and (1 = 0) ");				//inserting before group by / order by
			query = buff.toString();
		}
		
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet dst = null;
		try {
			RelationalAPI.getInstance();
			conn = DBUtilities.getInstance().getConnection("Get SQL columns");
			stmt = conn.createStatement();
			String dbserver =  ConnectionUtil.getActiveDBServer();
            logger.log(Level.INFO,"Report :: Active DB Server is: {0}",dbserver);
			if("postgres".equalsIgnoreCase(dbserver)){
				query = query.replaceAll("N'","'");					//Handling related with postgres
			}
			dst = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
			ResultSetMetaData rsm = dst.getMetaData();
			int numberOfColumns = rsm.getColumnCount();		
			sqlCols = new ArrayList(numberOfColumns);				
			ColumnData cd = null;
			for(int i=1; i <= numberOfColumns; i++) {
				cd = new ColumnData();
				cd.COLUMN_ID = rsm.getTableName(i)+"."+rsm.getColumnName(i);
				cd.COLUMN_INDEX = i;
				cd.COLUMN_NAME = rsm.getColumnName(i);
				cd.DISPLAY_NAME = rsm.getColumnLabel(i);
				if (date_columns != null && date_columns.contains(new Integer(i))){
				   cd.DATA_TYPE = "java.util.Date";
				}
				else {
				   cd.DATA_TYPE = rsm.getColumnClassName(i);
                	}

				sqlCols.add(cd);
			}
		}
		catch(Exception e) {
			throw e;
		}
		finally {
            DBUtilities.closeQuietly(dst);
			 DBUtilities.closeQuietly(stmt);
			 DBUtilities.closeQuietly(conn);
		}
		return sqlCols;
	}
	
	/**
	* Get the various chart types available. <br>
	* The various chart types available are, stored under ReportChartTypes table, 
	* @param removeChartIds - The IDs of the chart types which is to be excluded (Can be null, if not required)
	* @return Iterator over the ReportChartTypes rows
	* @exception Exception
	*/
	public Iterator getChartTypes(Long[] removeChartIds) throws Exception {
		
		DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("REPORT_CHART_TYPES",new ArrayList(),true);
		if(dObj == null)
		{
			dObj = DataAccessUtil.getInstance().get("ReportChartTypes",(Criteria) null);
			dObj.sortRows("ReportChartTypes",new SortColumn[]{new SortColumn(Column.getColumn("ReportChartTypes","CHART_ID"),true)});
			CacheManager.getCacheRepository().addToCache("REPORT_CHART_TYPES",dObj,new ArrayList());
		}
		Criteria cri = null;
		if(removeChartIds != null)
		{
			for(Long chartId : removeChartIds)
			{
				if(cri != null)
				{
					cri = cri.and(Column.getColumn("ReportChartTypes", "CHART_ID"), chartId, 1);
				}
				else
				{
					cri = new Criteria(Column.getColumn("ReportChartTypes", "CHART_ID"), chartId, 1);
				}
			}
		}
		return (cri != null) ? dObj.getRows("ReportChartTypes",cri) : dObj.getRows("ReportChartTypes");
	}

	/**
	 * Gets all the report column details of a module in a dataobject format
	 * @return DataObject which has all the report column details
	 */
	public DataObject getAllReportColumnDetails(Long moduleID) throws Exception {
        	List tableName = new ArrayList(2);
        	tableName.add("ReportColumnDetails");
		tableName.add("ColumnAliases");
        	DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("ADV_REPORT_COLUMNS_"+moduleID,tableName,true);
		if(dObj == null) {
			updateAdditionalFields();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
			sql.addSelectColumn(Column.getColumn("ReportColumnDetails","*"));
			sql.addSortColumn(new SortColumn("ReportColumnDetails","ORDERID",true));
	
			DataObject dObject = getModuleNames();
			ArrayList parentIds = new ArrayList();
			if(dObject.containsTable("Report_Modules")){
				Long parentId;
				Long tempModuleId = moduleID;
				while(tempModuleId != null){
					parentId = null;
					Criteria cri = new Criteria(Column.getColumn("Report_Modules","MODULE_ID"),tempModuleId,0);
					Iterator it = dObject.getRows("Report_Modules",cri);
					if(it.hasNext()){
						Row userRow = (Row)it.next();
						parentId = (Long)userRow.get("PARENT_ID");
						if(parentId != null){
							parentIds.add(parentId);
						}
					}
					tempModuleId = parentId == null ?  null : parentId;
				}
			}
			DataObject tmpObj = getSubModules(moduleID, parentIds);
			ArrayList subids = new ArrayList(tmpObj.size("ReportSubModules"));
			Iterator it = tmpObj.getRows("ReportSubModules");
			while(it.hasNext()){
				subids.add(((Row)it.next()).get("SUBMODULE_ID"));
			}
			Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails","SUBMODULE_ID"),subids.toArray(),8);
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
	        	CacheManager.getCacheRepository().addToCache("ADV_REPORT_COLUMNS_"+moduleID,dObj,tableName);
		}
		return dObj;
	}

	/**
	 * Gets the report sub module with the given ID for a module
	 * @return Row of the matching report sub module
	 */
	public Row getSubModule(Long moduleId,Long subModuleId) throws Exception {
		return getSubModules(moduleId,null).getRow("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),subModuleId,0));
	}

	public DataObject getSubModules(Long moduleId, ArrayList<Long> parentModuleIds) throws Exception {
		List tableName = new ArrayList(1);
        	tableName.add("ReportSubModules");
		DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("REPORT_SUB_MODULES_"+moduleId,tableName,true);
		if(dObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
			sql.addSelectColumn(Column.getColumn("ReportSubModules","*"));
			sql.addSortColumn(new SortColumn("ReportSubModules","SUBMODULE_ID",true));
			Criteria cri = new Criteria(Column.getColumn("ReportSubModules","MODULE_ID"),moduleId,0);
			if(parentModuleIds != null && parentModuleIds.size() > 0){
				Criteria parentCrit = new Criteria(Column.getColumn("ReportSubModules","MODULE_ID"),parentModuleIds.toArray(),8);

				if(moduleId.equals(ReportUtil.getInstance().getModuleIdByName("request.metrics.report"))){
					//Request Metrics Report takes only the allowed sub modules of its parent modules
					ArrayList<String> allowedAliases = getAllowedParentAliasesForRequestMetrics();
					parentCrit = parentCrit.and(new Criteria(Column.getColumn("ReportSubModules","TABLE_ALIAS"),allowedAliases.toArray(),8));
				}

				cri = cri.or(parentCrit);
			}
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
	        	CacheManager.getCacheRepository().addToCache("REPORT_SUB_MODULES_"+moduleId,dObj,tableName);
		}
		return dObj;
	}

	private ArrayList<String> getAllowedParentAliasesForRequestMetrics(){
		ArrayList<String> allowedAliases = new ArrayList<String>();
		allowedAliases.add("wo");
		allowedAliases.add("wos");
		allowedAliases.add("cd");
		allowedAliases.add("scd");
		allowedAliases.add("std");
		allowedAliases.add("lvd");
		allowedAliases.add("sdu");
		allowedAliases.add("mdd");
		allowedAliases.add("dpt");
		allowedAliases.add("td");
		allowedAliases.add("ti");
		allowedAliases.add("slad");
		allowedAliases.add("slade");
		allowedAliases.add("woq");
		allowedAliases.add("qd");
		allowedAliases.add("siteDef");
		allowedAliases.add("pd");
		allowedAliases.add("aau");
		allowedAliases.add("ci");
		allowedAliases.add("urgdef");
		allowedAliases.add("impdef");
		allowedAliases.add("icd");
		allowedAliases.add("wo_tag");
		allowedAliases.add("tag");
		allowedAliases.add("tagcrsdu");
		allowedAliases.add("tagcraaau");

		if(ServiceDeskUtil.isMSPOrSCP()){
			MSPFactory.getMSPDeskUtil().handleAllowedParentAliasesForRequestMetricsForMSP(allowedAliases);
		}
		return allowedAliases;
	}

	public List getHiddenCITypeNames() throws Exception{
		String REPORT_CI_TYPES = "REPORT_CI_TYPES";
        List<String> hiddenCITypes = (List<String>) CacheUtil.getFromCache(REPORT_CI_TYPES);
        if(hiddenCITypes == null){
        	hiddenCITypes = new ArrayList<>();
			Criteria cri = new Criteria(Column.getColumn("CIType", "ISVISIBLE"),Boolean.valueOf(false),0);
			DataObject daOb = DataAccessUtil.getInstance().get("CIType", cri);

			if(daOb != null){
				Iterator itr =  daOb.getRows("CIType");
				while(itr.hasNext()){
					Row row = (Row) itr.next();
					String hiddenCIType = (String)row.get("TYPENAME");
					hiddenCITypes.add(hiddenCIType);
				}

				List<String> tables = new ArrayList<>();
				tables.add("CIType");
				CacheUtil.addToCache(REPORT_CI_TYPES,hiddenCITypes,tables);
			}
		}
		return hiddenCITypes;
	}
	public DataObject getModuleNamesList(Boolean isALL) throws Exception {
		return null;
	}
	/**
	 * This gets the report modules, joined with their sub module mappings, in a Dataobject format. Hidden CI types are left out.
	 * @return DataObject which contains the module information
	 */
	public DataObject getModuleNames() throws Exception {
		List tableName = new ArrayList(2);
        	tableName.add("Report_Modules");
		tableName.add("CIType");
        	tableName.add("ReportSubModule_Mapping");
        	DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("ADV_REPORT_MODULES",tableName,true);
		if(dObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
			sql.addSelectColumn(Column.getColumn("Report_Modules","*"));
			sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping","*"));
			sql.addSortColumn(new SortColumn("Report_Modules","ORDERID",true));
			sql.addSortColumn(new SortColumn("Report_Modules","MODULE_ID",true));
			sql.addJoin(new Join("Report_Modules","ReportSubModule_Mapping",new String[] {"MODULE_ID"},new String[] {"MODULE_ID"},1));
			List hiddenCITypeNames = getHiddenCITypeNames();
			Criteria cri = new Criteria(Column.getColumn("Report_Modules","MODULE_NAME"), hiddenCITypeNames.toArray(), 9);
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
	        	CacheManager.getCacheRepository().addToCache("ADV_REPORT_MODULES",dObj,tableName);
		}
		return dObj;
	}

	/**
	 * For a given ID of the module this returns the module name
	 * @param moduleId ID of the module
	 * @return String which has the name of the module for the given ID
	 */
	public String getModuleName(Long moduleId) throws Exception {
		DataObject dObj = getModuleNames();
		return (String)dObj.getValue("Report_Modules","MODULE_NAME",new Criteria(new Column("Report_Modules","MODULE_ID"),moduleId,0));
	}

	public Long getParentReportModuleIdByModuleId(Long moduleId) throws Exception{
		DataObject dObj = getModuleNames();
		return (Long)dObj.getValue("Report_Modules","PARENT_ID",new Criteria(new Column("Report_Modules","MODULE_ID"),moduleId,0));
	}
}
