package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CoreReportDesigner {

    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
    private String rquery = null;

    /**
     * Both the column name and the display name must match. The ID is added to disp_cols at most
     * once, and null is returned when no row matches.
     */
    private Long addParentColumnID(DataObject dObject, ArrayList disp_cols, String columnName, String displayName) throws Exception {
        Long parentColId = null;
        // 0 = equal comparison
        Criteria parentColCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, 0);
        parentColCriteria = parentColCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), displayName, 0));
        Row parentColRow = dObject.getRow("ReportColumnDetails", parentColCriteria);
        if (parentColRow != null) {
            parentColId = (Long) parentColRow.get("COLUMN_ID");
            if (!disp_cols.contains(parentColId)) {
                disp_cols.add(parentColId);
            }
        }
        return parentColId;
    }

    /**
     * Matches on table alias and column name only; the sort order is ignored. An empty list gives
     * false.
     */
    private boolean isSortColumnAlreadyAdded(SelectQuery sql, Column sortColumn) {
    	List cols = sql.getSortColumns();
    	SortColumn sort = null;
        for (Object column : cols) {
            sort = (SortColumn) column;
            if (sort.getTableAlias().equals(sortColumn.getTableAlias()) && sort.getColumnName().equals(sortColumn.getColumnName())) {
                return true;
            }
        }
        return false;
    }

    public SelectQueryImpl alterCustomReportSQL(SelectQueryImpl sql, Long userId) throws Exception {
        return sql;
    }

    public void addMSPAggrigateColumn(SelectQueryImpl sql, SelectQueryImpl sql_chart) throws Exception {
    }

    public SelectQueryImpl replaceValueForTemplateVariables(SelectQueryImpl sql, Long userId) throws Exception{
        return sql;
    }

    public SelectQueryImpl alterFinalReportSQL(SelectQueryImpl sql, Long userId) throws Exception{
        return sql;
    }

    
    //API mulitivalue column added in the report
    public HashMap getAPIReportSQLDetails(Vector multiValueColumnDetails, Locale locale, boolean isgroupByAdded) throws Exception{
          if(multiValueColumnDetails.isEmpty()){
              return null;
          }   
          
          String dbserver = ReportUtil.getInstance().getActiveDBServer();
          Vector multiValueColumnIds = (Vector) multiValueColumnDetails.get(0);
          Hashtable multiValueColumnHash = (Hashtable) multiValueColumnDetails.get(1);
          Long moduleId = getModuleID();
          
          SDResourceBundle bnd = new SDResourceBundle(locale);
          
          logger.log(Level.FINE, "Report :: multiValueColumnIds = {0}", multiValueColumnIds);
          
          DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(moduleId); //Get column details of all submodules
          Vector submoduleIds = new Vector();
          DataObject reportSubModuleDO1 = ReportUtil.getInstance().getSubModules(moduleId, null);
        
          //Criteria based on colum ids (8 = in comparison)
          Criteria cr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), multiValueColumnIds.toArray(), 8);
          Iterator columnItr = dObject.getRows("ReportColumnDetails", cr);
          Hashtable columnHeader = new Hashtable();
          Hashtable columnGroupConcat = new Hashtable();
          Hashtable multiColumnDetails = new Hashtable();
          Hashtable newMultiColumnDetails = new Hashtable();
          Hashtable columnRDT = new Hashtable();
          
          //Build the header and aggregate expression for each API display name
          while (columnItr.hasNext()) {
                  Row columnRow = (Row)columnItr.next();
                  Long subModuleId = (Long)columnRow.get("SUBMODULE_ID");
                  Long colId = (Long)columnRow.get("COLUMN_ID");
                  String displayName = (String)columnRow.get("DISPLAY_NAME");
                  String apidisplayName = (String)columnRow.get("APIDISPLAY_NAME");
                  try {
                     // Names that resolve as resource keys are localised; if the lookup throws,
                     // the raw name is kept.
                     displayName = bnd.getString(displayName);
                  } catch (Exception e) {
                     //Do Nothing
                  }
                  try {
                     apidisplayName = bnd.getString(apidisplayName);
                  } catch (Exception e) {
                     //Do Nothing
                  }

                  // Keyed by localised display name, so a later row with the same name overwrites
                  // the data type.
                  columnRDT.put(displayName,(Long)columnRow.get("DATA_TYPE"));
                  
                  // Boolean.valueOf is true only for the text "true" in any case, and the column
                  // value must be non-null.
                  boolean apidisplay_status = Boolean.valueOf(columnRow.get("APIDISPLAY_STATUS").toString());
                  if (columnHeader.containsKey(apidisplayName)) {
                      String headerName = (String) columnHeader.get(apidisplayName);
                      headerName = headerName+displayName+"; ";
                      columnHeader.put(apidisplayName, headerName);
                      // Stores the header with the API name removed; replaceAll reads that name as
                      // a regex. For example header "AssetName; Tag; " with API name "Asset" gives
                      // "Name; Tag; ". Only API names seen on two or more rows get an entry here.
                      multiColumnDetails.put(apidisplayName, headerName.replaceAll(apidisplayName,""));
                      // On MySQL only columns whose API display status is true join the CONCAT. If
                      // the first one is false, the CONCAT starts at the next true column.
                      if ("mysql".equals(dbserver) && apidisplay_status) {
                          if(columnGroupConcat.containsKey(apidisplayName)){
                             String grupconcatStr = (String)columnGroupConcat.get(apidisplayName);
                             grupconcatStr = grupconcatStr+","+"\";\""+","+multiValueColumnHash.get(colId.toString());
                             columnGroupConcat.put(apidisplayName, grupconcatStr);
                          }
                          else{
                             columnGroupConcat.put(apidisplayName,"DISTINCT CONCAT("+multiValueColumnHash.get(colId.toString()));
                          }
                      }
                  } else {
                      String headerValue = null;
                      if("postgres".equals(dbserver))
                      {
                          headerValue = apidisplayName;
                      }
                      else
                      {
                          headerValue = apidisplayName.toString();
                      }
                      // The header gets the display name only when the status is true; otherwise
                      // it is just the API name.
                      if (apidisplay_status) {
                        headerValue = headerValue+displayName+"; ";
                      }
                      columnHeader.put(apidisplayName, headerValue);
                      if("mysql".equals(dbserver)){
                              if (apidisplay_status)
                                columnGroupConcat.put(apidisplayName,"DISTINCT CONCAT("+multiValueColumnHash.get(colId.toString()));
                      }
                      else if("postgres".equals(dbserver)){
                            // Off MySQL only the first row of an API name sets the aggregate. If
                            // the submodule row is missing, no aggregate is stored.
                            Criteria subModuleCr1 = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, 0);
                            Row subModuleRow1 = reportSubModuleDO1.getRow("ReportSubModules", subModuleCr1);
                            String tableName="";
                            if(subModuleRow1 != null){
                                tableName = (String) subModuleRow1.get("TABLE_NAME");
                                subModuleRow1.get("SUBMODULE_ID").toString();
                                String criteria = (String) subModuleRow1.get("CRITERIA");
                                criteria = (criteria.split("="))[0];
                                criteria="max("+criteria+")";
                                columnGroupConcat.put(apidisplayName,"GC"+tableName+"("+criteria);
                            }
                      }
                      else{
                            Criteria subModuleCr = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, 0);
                            Row subModuleRow = reportSubModuleDO1.getRow("ReportSubModules", subModuleCr);
                            String tableName="";
                            if(subModuleRow != null){
                              tableName = (String) subModuleRow.get("TABLE_NAME");
                              subModuleRow.get("SUBMODULE_ID").toString();
                              String criteria = (String) subModuleRow.get("CRITERIA");
                              criteria = (criteria.split("="))[0];
                              criteria="max("+criteria+")";
                              columnGroupConcat.put(apidisplayName,"dbo.GC"+tableName+"("+criteria);
                            }
                      }
                  }
           }
          
          //Removing ; symbol when the column is multiselect type
          Map<String,String> map = multiColumnDetails;
          Iterator<Map.Entry<String,String>> it = map.entrySet().iterator();
          while(it.hasNext()){
                Map.Entry<String,String> entry = it.next();
                String value = entry.getValue();
                // split drops only empty trailing pieces, so "Name; Tag; " gives ["Name", "Tag",
                // ""] after trim, with an empty last item.
                String[] val = value.split(";");
                ArrayList alist = new ArrayList();
                for (int i = 0; i < val.length; i++) {
                        alist.add(val[i].trim());
                } 
                newMultiColumnDetails.put(entry.getKey(), alist);
          }
          
          //Generating the database specific aggregate functions
          String functionName = "";
          // Each name's aggregate gets its alias and is added with a leading comma, so the result
          // can follow an existing select list.
          Iterator columnHeaderItr = columnHeader.keySet().iterator();
          while (columnHeaderItr.hasNext()) {
               String apiDisplayName = (String) columnHeaderItr.next();
               String columnHeaderName = (String) columnHeader.get(apiDisplayName);
               columnHeader.put(apiDisplayName, columnHeaderName);      
                  if("mysql".equals(dbserver)){
                    // The ")" closes CONCAT, and GROUP_CONCAT's own paren closes after SEPARATOR,
                    // so values of one group are joined by newlines.
                    String gcName = "GROUP_CONCAT("+columnGroupConcat.get(apiDisplayName)+")"+" "+"SEPARATOR \"\\n\") AS \""+apiDisplayName+"\""; //Append all columns value with '\n' in the same column
                    columnGroupConcat.put(apiDisplayName, gcName);
                  }
                  else if("postgres".equals(dbserver)){
                    String gcName = columnGroupConcat.get(apiDisplayName)+")";
                    gcName = columnGroupConcat.get(apiDisplayName)+")"+" "+" \""+columnHeaderName+"\"";
                    gcName = gcName.substring(0,gcName.indexOf('"'));
                    columnGroupConcat.put(apiDisplayName, gcName);
        
                  }
                  else//mssql
                  {
                    String gcName = columnGroupConcat.get(apiDisplayName)+")"+" "+"AS \""+apiDisplayName+"\"";
                    columnGroupConcat.put(apiDisplayName, gcName);
                  }
               if("postgres".equals(dbserver)){
                    functionName = functionName+","+columnGroupConcat.get(apiDisplayName)+"AS \""+apiDisplayName+"\"";
               }
               else{    
                    functionName = functionName+","+columnGroupConcat.get(apiDisplayName);//add all functions
               }
               
          }
        
          logger.log(Level.FINE, "Report :: submoduleIds = {0}", submoduleIds);
          logger.log(Level.FINE, "Report :: columnHeader = {0}", columnHeader);
          
        logger.log(Level.FINE, "Report :: SQL Query AFTER API CHANGES = {0}", functionName); //No I18N
          
          // Keys are read by callers, so renaming one changes their lookup.
          HashMap returnMap = new HashMap();
          returnMap.put("multivalue_functions", functionName);
          returnMap.put("multivalue_columnHeader", columnHeader);
          returnMap.put("multivalue_columnRDT", columnRDT);
          //column which had muti select field, it also contains value separated by ;
          returnMap.put("multicolumn_details", newMultiColumnDetails); 
          return returnMap;
  }

  /**
  * Appends the concat query with the string passed as custom criteria
  *
  * @param query String
  * @param customCriteria String
  * @return String
  */
private String appendQuery(String query, String customCriteria){
	if(query != null){
		String groupAndOrderby = null;
		StringUtil strUtil = StringUtil.getInstance();
		if(query.toLowerCase().indexOf(" group by ") > 0){
			int groupIndex = strUtil.getIndex(query, " group by ", "first", "start");
			groupAndOrderby = query.substring(groupIndex,query.length());
			query = query.substring(0,groupIndex);
		}
		else if(query.toLowerCase().indexOf(" order by ") > 0){
			int orderIndex = strUtil.getIndex(query, " order by ", "first", "start");
			groupAndOrderby = query.substring(orderIndex,query.length());
			query = query.substring(0,orderIndex);
		}
		
		// Any "where" after position 0 counts, in any case. Criteria starting with "and" or "or"
		// are appended as is and must carry their own leading space.
		if(query.toLowerCase().indexOf("where") > 0){
			if(customCriteria.toLowerCase().trim().indexOf("and") == 0 || customCriteria.toLowerCase().trim().indexOf("or") == 0){
				query = query +  customCriteria;
			}
			else{
				query = query + " AND " +  customCriteria;
			}
		}
		else{
			// With no WHERE yet, the leading and/or is cut at the index getIndex returns. Other
			// criteria are wrapped, e.g. "x=1" gives " WHERE (x=1)".
			if(customCriteria.toLowerCase().trim().indexOf("and") == 0){
				int andIndex = strUtil.getIndex(customCriteria, "and ", "first", "end");
				query = query + " WHERE " + customCriteria.substring(andIndex,customCriteria.length());
			}
			else if(customCriteria.toLowerCase().trim().indexOf("or") == 0){
				int orIndex = strUtil.getIndex(customCriteria, "or ", "first", "end");
				query = query + " WHERE " + customCriteria.substring(orIndex,customCriteria.length());
			}
			else {
				query = query + " WHERE (" + customCriteria + ")";
			}
		}
		if(groupAndOrderby != null){
			query = query + " " + groupAndOrderby;
		}
	}
	return query;
}

	public String getReportQuery(){
		return rquery;
	}

    /**
     * Removes from cols, the caller's list, the first copy of any ID also in ids, then returns
     * cols followed by ids. For example ids [3,4] and cols [4,5] give [5,3,4] and leave cols as
     * [5]. A null ids or empty cols returns ids itself.
     */
    private Long[] concat(Long[] ids, ArrayList cols) throws Exception {
        Long[] tmp = ids;

        if (ids != null && cols != null && cols.size() > 0) {
            for (int i = 0; i < ids.length; i++) {
                if (cols.contains(ids[i])) {
                    cols.remove(ids[i]);
                }
            }
            int size = cols.size();
            tmp = new Long[ids.length + size];
            int count = 0;
            for (int i = 0; i < size; i++) {
                // Elements of cols must print as numbers.
                tmp[count++] = new Long(cols.get(i).toString());
            }
            for (int i = 0; i < ids.length; i++) {
                tmp[count++] = ids[i];
            }
        }
        return tmp;
    }

    /**
     * Criteria chain in list order. The operator comes from the previous matched entry's match
     * type: "and" gives AND, and anything else gives OR. Entries with criteriaID "-1" add nothing
     * but still set the match type. Entries whose column has no table details are skipped. Returns
     * null if nothing was added.
     */
    private Criteria setCriteria1(Long moduleId, Locale locale, ArrayList columnIds) throws Exception {
        HashMap cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);
        CriteriaDetails cd = null;
        TableColumn tc = null;
        Criteria cri = null;
        Column col = null;
        String matchType = null;
        ArrayList tmpCD = getCriteriaDetails(); 
        for (int i = 0; i < tmpCD.size(); i++) {

            cd = (CriteriaDetails) tmpCD.get(i);
            tc = (TableColumn) cds.get(cd.columnID);
            if (tc != null) {
                col = new Column(tc.tableAlias, tc.columnName);
                if (cri != null) {
                    if ("and".equals(matchType)) {
                        if (!"-1".equals(cd.criteriaID)) {
                            cri = cri.and(getCriteria(cd, col));
                        }
                    } else {
                        if (!"-1".equals(cd.criteriaID)) {
                            cri = cri.or(getCriteria(cd, col));
                        }
                    }
                } else {
                    if (!"-1".equals(cd.criteriaID)) {
                        cri = getCriteria(cd, col);
                    }
                }

                if (cd.matchType != null) {
                    matchType = cd.matchType.trim();
                }
            }
        }
        
        return cri;
    }

    
    
    /**
     * Same chaining as setCriteria1 for the stored criteria. Date criteria form a separate chain
     * that starts with the last match type of the first chain.
     */
    private Criteria setCriteria(Long moduleId, Locale locale, ArrayList dateCriteriaList, boolean isCustomView, boolean isOldCustomView, boolean isReport) throws Exception {

        ArrayList columnIds = getCriteriaColumnIds();
        HashMap cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);

        CriteriaDetails cd = null;
        TableColumn tc = null;
        Criteria cri = null;
        Criteria datecri = null;
        Column col = null;
        String matchType = null;

        ArrayList tmpCD = getCriteriaDetails();
        if (tmpCD != null && tmpCD.size() > 0 && tmpCD != null) {
            for (int i = 0; i < tmpCD.size(); i++) {
                cd = (CriteriaDetails) tmpCD.get(i);
                tc = (TableColumn) cds.get(new Long(cd.columnID.longValue()));
                if (tc != null) {
                    col = new Column(tc.tableAlias, tc.columnName);
                    if (cri != null) {
                        if ("and".equals(matchType)) {
                            if (!"-1".equals(cd.criteriaID)) {
                                cri = cri.and(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
                            }
                        } else {
                            if (!"-1".equals(cd.criteriaID)) {
                                cri = cri.or(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
                            }
                        }
                    } else {
                        if (!"-1".equals(cd.criteriaID)) {
                            cri = getCriteria(cd, col, isCustomView, isOldCustomView, isReport);
                        }
                    }

                    if (cd.matchType != null) {
                        matchType = cd.matchType.trim();
                    }
                }
            }
        }
        if (dateCriteriaList != null) {
            for (int i = 0; i < dateCriteriaList.size(); i++) {
                cd = (CriteriaDetails) dateCriteriaList.get(i);
                // Each date column ID is added to columnIds, and the table details are fetched
                // again on every pass.
                columnIds.add(new Long(cd.columnID.longValue()));
                cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);
                tc = (TableColumn) cds.get(new Long(cd.columnID.longValue()));
                if (tc != null) {
                    col = new Column(tc.tableAlias, tc.columnName);
                    if (datecri != null) {
                        if ("and".equals(matchType)) {
                            if (!"-1".equals(cd.criteriaID)) {
                                datecri = datecri.and(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
                            }
                        } else {
                            if (!"-1".equals(cd.criteriaID)) {
                                datecri = datecri.or(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
                            }
                        }
                    } else {
                        if (!"-1".equals(cd.criteriaID)) {
                            datecri = getCriteria(cd, col, isCustomView, isOldCustomView, isReport);
                        }
                    }
                    if (cd.matchType != null) {
                        matchType = cd.matchType.trim();
                    }
                }
            }
        }

        // The two chains are always joined with AND, and either may be missing.
        if (cri != null && datecri != null) {
            return cri.and(datecri);
        } else if (datecri != null && cri == null) {
            return datecri;
        }
        return cri;

    }

    /**
     * Uses the report form: both custom view flags false and isReport true.
     */
    private Criteria getCriteria(CriteriaDetails cd, Column col) throws Exception {
        return getCriteria(cd, col, false, false,true);
    }
}
