package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the tabular, chart and display SQL for a report from its designer settings.
 */
public class CoreReportDesigner {

	private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.reports.utils.CoreReportDesigner.class.getName());

	private Long userId = null;
	private ArrayList<Long> hrefids = new ArrayList<>(); // To Store the additional href columns
	/**
	 * When set, date columns in the report text are wrapped in longtodate().
	 */
	private boolean retainDateFormat = false;
	/**
	 * Holds the final report query text from the last getQuery call.
	 */
	private String rquery = null;

/**
 * Returns "select_query_object", "report_query" and "showQuerySQL_query", plus "chart_query" for
 * charts and the multivalue keys for the API. Fails when no module is set, with 70005 for a String
 * summary column, and with 4002 for restricted user fields.
 */
public Hashtable getQuery(Locale locale, boolean isCustomView, boolean isFromAPI, boolean isOldCustomView, boolean openWithQueryEditor, boolean isReport) throws Exception {
  ReportUtil reportUtil = ReportUtil.getInstance();
  System.currentTimeMillis();
  Hashtable qry = new Hashtable(2);
  Long module_id = getModuleID();
  String reportType = getReportType();
  if (module_id==null) {
          throw new Exception("No module selected !!!");
  }
  Long[] display_cols = reportUtil.convertToLongArray(getDisplayColumnList());
  Long matrixGroup1 = getMatrixGroup1();
  Long matrixGroup2 = getMatrixGroup2();
  Long matrixGroup3 = getMatrixGroup3();
  Long matrixGroup4 = getMatrixGroup4();
  Long matrixGroup5 = getMatrixGroup5();
  Long matrixCountColumn = getMatrixCountColumn();
  Long matrixGroupColumn1 = getMatrixGroupColumn1();
  Long matrixGroupColumn2 = getMatrixGroupColumn2();
  Long matrixGroupColumn3 = getMatrixGroupColumn3();
  Long matrixGroupColumn4 = getMatrixGroupColumn4();
  Long matrixGroupColumn5 = getMatrixGroupColumn5();
  if (display_cols==null) {
          // An advanced matrix with no explicit display columns is laid out in 11 fixed slots.
          // Slots 0–4 hold groups, 5 holds the count column and 6–10 hold group columns.
          if (matrixGroup1!=null && "advanced".equals(getMatrixReportType())) {
                  // Shift the matrix columns when the optional ones are not chosen
                  if (matrixCountColumn==null && matrixGroupColumn1==null) {
                          matrixCountColumn = matrixGroup2;
                          matrixGroupColumn1 = matrixGroup3;
                          matrixGroup2 = new Long(-1L);
                          matrixGroup3 = new Long(-1L);
                  }
                  else if (matrixGroupColumn1==null) {
                          matrixGroupColumn1 = matrixCountColumn;
                          matrixCountColumn = matrixGroup3;
                          matrixGroup3 = matrixGroup2;
                          matrixGroup2 = new Long(-1L);
                  }
                  display_cols = new Long[11];
                  display_cols[0] = matrixGroup1;
                  display_cols[1] = matrixGroup2;
                  display_cols[2] = matrixGroup3;
                  display_cols[3] = matrixGroup4;
                  display_cols[4] = matrixGroup5;
                  display_cols[5] = matrixCountColumn;
                  display_cols[6] = matrixGroupColumn1;
                  display_cols[7] = matrixGroupColumn2;
                  display_cols[8] = matrixGroupColumn3;
                  display_cols[9] = matrixGroupColumn4;
                  display_cols[10] = matrixGroupColumn5;
          }
          else {
                  display_cols = new Long[3];
                  display_cols[0] = getSimpleTopColumn();
                  display_cols[1] = getSimpleLeftColumn();
                  display_cols[2] = getSimpleMatrixCountColumn();
                  // When the left column also serves as the summary column, it has to be
                  // summarisable, so a String column is rejected with error 70005.
                  if (display_cols[1]!=null && (display_cols[2]==null || display_cols[1]==display_cols[2])) {
                          HashMap colDetails = reportUtil.getColumnDetails(new Long(module_id.longValue()), locale);
                          ColumnData summary_col = (ColumnData)colDetails.get(display_cols[1]);
                          // A string column cannot be summarised
                          if (summary_col.DATA_TYPE.equalsIgnoreCase("java.lang.String")) {
                                  ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(locale);
                                  throw new ReportException(bnd.getString("sdp.report.summary.column.string"), 70005L);
                          }
                  }
          }
  }
APIReportUtil apiReportUtil = APIReportUtil.getInstance();
ArrayList disp_cols = apiReportUtil.convertToArrayList(display_cols, false);
Long tabular_group_column = getTabularGroupColumn();
// -1 means no group column was chosen.
if (tabular_group_column!=null && !(new Long(-1L).equals(tabular_group_column))) {
  if (!disp_cols.contains(tabular_group_column)) {
          disp_cols.add(tabular_group_column);
  }
}
	//Adding Group by Columns for metrics report to disp_cols
	ArrayList metricGroupColumns = getMetricsGroupColumns();
	for (int i = 0; i < metricGroupColumns.size(); i++) {
			if (metricGroupColumns.get(i) != null && !(new Long(-1L).equals(metricGroupColumns.get(i)))) {
				if (!disp_cols.contains(metricGroupColumns.get(i))) {
						disp_cols.add((Long) metricGroupColumns.get(i));
					}
				}
		}
Long dateFilterColumn = getDateFilterColumn();
String preDateFilterType = getPreDateFilterType();
ArrayList dateCriteriaList = null;
// Date bounds become ordinary criteria for reports only; custom views skip them.
if (dateFilterColumn!=null && !isCustomView){
    dateCriteriaList = new ArrayList();
    if ("predefined".equals(preDateFilterType)) {
            // The filter type name is lowercased with spaces turned into underscores, e.g. "This
            // Week" becomes "this_week". Index 0 of the result is the from time and index 1 the to
            // time, both in milliseconds.
            String filter_type = reportUtil.getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
            filter_type= filter_type.toLowerCase().replaceAll(" ","_");
            ArrayList ht = reportUtil.getFromToDate(filter_type);
            CriteriaDetails cds1 = new CriteriaDetails();
            cds1.columnID = dateFilterColumn;
            cds1.criteriaID = "25";
            cds1.criteriaName = "greater or equal";
            // Converting the range boundaries to the user's time zone
            cds1.value = TimeZoneUtil.getDatePersonalized(Long.parseLong(ht.get(0).toString()),"yyyy-MM-dd", userId);
            cds1.matchType = "and";
            dateCriteriaList.add(cds1);
            CriteriaDetails cds2 = new CriteriaDetails();
            cds2.columnID = dateFilterColumn;
            cds2.criteriaID = "24";
            cds2.criteriaName = "less or equal";
            cds2.value = TimeZoneUtil.getDatePersonalized(Long.parseLong(ht.get(1).toString()),"yyyy-MM-dd", userId);
            cds2.matchType = "and";
            dateCriteriaList.add(cds2);
    } else {
            CriteriaDetails cds1 = new CriteriaDetails();
            cds1.columnID = dateFilterColumn;
            cds1.criteriaID = "25";
            cds1.criteriaName = "greater or equal";
            cds1.value = reportUtil.getDateLongValue(getPreFromDate());
            cds1.matchType = "and";
            // An empty value means that bound was not given, so either end of the custom range may
            // be left open.
            if (!cds1.value.equals("")) {
                    dateCriteriaList.add(cds1);
            }
            CriteriaDetails cds2 = new CriteriaDetails();
            cds2.columnID = dateFilterColumn;
            cds2.criteriaID = "24";
            cds2.criteriaName = "less or equal";
			cds2.value = reportUtil.getDateLongValue(getPreToDate(), "DayEnd");
			
            cds2.matchType = "and";
            if (!cds2.value.equals("")) {
                    dateCriteriaList.add(cds2);
            }
    }
}
ArrayList criteriaDetails = getCriteriaDetails();
  ArrayList joinRequireSMList = new ArrayList();
  if (criteriaDetails!=null && criteriaDetails.size()>0){
	  ArrayList criteriaColumnIds = getCriteriaColumnIds();
	  if(isFromAPI){
		  DataObject dObject = reportUtil.getAllReportColumnDetails(module_id);
		  Criteria requireJoincr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), criteriaColumnIds.toArray(), 8);
		  Iterator smListItr = dObject.getRows("ReportColumnDetails", requireJoincr);
		  while(smListItr.hasNext()){
		  	Row rcd = (Row) smListItr.next();
			  joinRequireSMList.add((Long) rcd.get("SUBMODULE_ID"));
		  }
	  }
  // Criteria columns are added so their tables get joined.
  disp_cols = append(disp_cols,criteriaColumnIds);
  }
  if (dateFilterColumn!=null && !disp_cols.contains(dateFilterColumn)){
      disp_cols.add(dateFilterColumn);
  }
HashMap chartProperties = getChartProperties();
  if (chartProperties!=null && chartProperties.size()>0 && !isCustomView) {
          long chartType = Long.parseLong(chartProperties.get("chartType").toString());
          if (reportUtil.isSingleSeriesChart(chartType)){
                  Long column = (Long)chartProperties.get("group_column");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("data_column");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
          }
   else if (reportUtil.isBarChartFamily(chartType)){
                  Long column = (Long)chartProperties.get("barXGroup1");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("barXGroup2");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("barYCountColumn");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
          }
   else if (reportUtil.isMultiSeriesChart(chartType)){
                  Long column = (Long)chartProperties.get("lineXDate");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("lineXGroup");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
          }
   else if (reportUtil.isTimeSeriesChart(chartType)) {
                  Long column = (Long)chartProperties.get("timeXDate");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("timeXGroup");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("timeYCountColumn");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
          }
   else if (reportUtil.isAreaChart(chartType)) {
                  Long column = (Long)chartProperties.get("areaXDate");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
                  column = (Long)chartProperties.get("areaXGroup");
                  if (!disp_cols.contains(column)) {
                          disp_cols.add(column);
                  }
          }
      }
      // Check and add the href Columns to the select query
      hrefids = ReportUtil.getInstance().getHrefColumnIDs(disp_cols,module_id);
      if(hrefids.size() > 0)
      {
        disp_cols = append(disp_cols, hrefids);
      }

      // Adding the ordering columns
 int size=0;
        ArrayList sortCols=getTabularOrder();
        size=(sortCols!=null)?sortCols.size():0;
     if (size>0) {
       if(isFromAPI){
			Long[] apiSortCols = new Long[size];
			int index = 0;
			for(Object sortCol : sortCols){
				apiSortCols[index++] = Long.parseLong(((OrderDetails) sortCol).getColumnId().toString());
			}
			DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(module_id);
			Criteria requireJoincr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), apiSortCols, 8);
			Iterator smListItr = dObject.getRows("ReportColumnDetails", requireJoincr);
			  while(smListItr.hasNext()){
				Row rcd = (Row) smListItr.next();
				joinRequireSMList.add((Long) rcd.get("SUBMODULE_ID"));
			}
		}
          for(int i=0;i<size;i++) {
                  if(!(disp_cols.contains(((OrderDetails)sortCols.get(i)).getColumnId()))) {
                          disp_cols.add(Long.valueOf(Long.parseLong(((OrderDetails)sortCols.get(i)).getColumnId().toString())));
                  }
          }
  }

	// Set only for Request Metrics reports; used at 351 to require a completed status.
	Long statusColumnId = null;
	DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(module_id);

	if (reportType.equals("Request Metrics Report")) {
		statusColumnId = addParentColumnID(dObject, disp_cols, "STATUSNAME", "sdp.reportcols.mod1.requeststatus");
	}
	ArrayList<Long> dispColsCloned = (ArrayList<Long>) disp_cols.clone();

	// Iterates over a copy because addParentColumnID appends to disp_cols. Appending while
	// iterating the live list would throw ConcurrentModificationException.
	for (Long col : dispColsCloned) {
		Criteria colIDCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), col, 0);
		Row colRow = dObject.getRow("ReportColumnDetails", colIDCriteria);
		if (colRow != null) {
			String dispName = (String) colRow.get("DISPLAY_NAME");
			// These derived columns need their parent column in disp_cols so that getJoinTables
			// pulls in the parent's table.
			if ("request.requester.reporting.to".equals(dispName) || "request.requester.department.head".equals(dispName)) {
				addParentColumnID(dObject, disp_cols, "FIRST_NAME", "request.requester");
			}
			else if ("status.changed.by".equals(dispName)) {
				addParentColumnID(dObject, disp_cols, "STATUSNAME", "assessment.status.name");
			}
			else if ("technician.changed.by".equals(dispName)) {
				addParentColumnID(dObject, disp_cols, "FIRST_NAME", "assessment.technician.name");
			}
			else if ("group.changed.by".equals(dispName)) {
				addParentColumnID(dObject, disp_cols, "QUEUENAME", "assessment.group.name");
			}
		}
	}

  // disp_cols must be complete before this call, since the join tables are derived from it. Row 0
  // is the base table and the rest are joined in order.
  Vector joinTables = new CustomReportDBParser().getJoinTables(module_id, disp_cols);
  String dbserver=ReportUtil.getInstance().getActiveDBServer();
  Row td=(Row)joinTables.get(0);
  Table base_table= new Table(td.get("TABLE_NAME").toString(),td.get("TABLE_ALIAS").toString());
  SelectQueryImpl sql=new SelectQueryImpl(base_table);
  int len=joinTables.size();
  for (int i=1;i<len;i++){
          Row joinRow=(Row)joinTables.get(i);
          Table joinTable=Table.getTable(joinRow.getString("TABLE_NAME"),joinRow.getString("TABLE_ALIAS"));
          Join join1 = getJoin(joinTables, i);
          // Skips a table that is already in the query so the same alias is not joined twice.
          if ((join1 != null) && !(sql.getTableList().contains(joinTable))) {
			  sql.addJoin(join1);
          }
  }
  Criteria cri=setCriteria(module_id, locale, dateCriteriaList, isCustomView, isOldCustomView, isReport);

  if (td.get("CRITERIA")!=null && !td.get("CRITERIA").toString().equals("NIL")) {
	Criteria baseCrit = new Criteria(td.get("CRITERIA").toString());
	// Include the child modules of the base entity
	Long entityID = Long.parseLong(baseCrit.getValue().toString());
	if (entityID != null) {
		ArrayList<Long> childList = CustomModuleUtil.getChildModules(entityID);
		childList.add(entityID);
		Column column = baseCrit.getColumn();
		baseCrit = new Criteria(column, (Object) (childList.toArray()), 8);
	}
	// The base criterion is ANDed in front of the designer criteria.
	cri=baseCrit.and(cri);
  }
  sql.setCriteria(cri);

	if (reportType.equals("Request Metrics Report")) {
		// Request Metrics rows are limited by DUEBYTIME or FR_DUETIME compared against 0. When a
		// status column was added at 293, they are also limited to statuses whose ISPENDING is
		// false.
		Criteria requestMetricsBasicCriteria = new Criteria(Column.getColumn(base_table.getTableAlias(), "DUEBYTIME"), Integer.valueOf(0), 5);
		requestMetricsBasicCriteria = requestMetricsBasicCriteria.or(new Criteria(Column.getColumn(base_table.getTableAlias(), "FR_DUETIME"), Integer.valueOf(0), 5));

		if (statusColumnId != null) {
			HashMap colDetails = ReportUtil.getInstance().getColumnTableDetails(module_id, new Long[]{statusColumnId}, locale);
			TableColumn tableInfo = (TableColumn) colDetails.get(statusColumnId);
			Criteria completedCriteria = new Criteria(Column.getColumn(tableInfo.tableAlias, "ISPENDING"), Boolean.FALSE, 0);
			requestMetricsBasicCriteria = requestMetricsBasicCriteria.and(completedCriteria);
		}

		Criteria existingCriteria = sql.getCriteria();
		existingCriteria = (existingCriteria == null) ? requestMetricsBasicCriteria : existingCriteria.and(requestMetricsBasicCriteria);
		sql.setCriteria(existingCriteria);
	}
	// Dynamic report filters
	if (!isCustomView) {
		sql = alterCustomReportSQL(sql, userId);
	}
	// The chart query is cloned here, after the join, base, metrics and custom-filter criteria are
	// set but before any tabular select, sort or group-by column is added. Anything added to sql
	// after this point does not reach the chart query.
	SelectQueryImpl sql_chart = (SelectQueryImpl)sql.clone();
	HashMap gc = null;
	// cols holds the group column first, followed by the sort columns. For example, a group column
	// plus two sort columns gives size 3.
	if ( (tabular_group_column != null && !(new Long(-1L).equals(tabular_group_column))) || (sortCols != null && sortCols.size() > 0)) {
	 size = (sortCols!=null)?sortCols.size():0;
	 if ( (tabular_group_column != null && !(new Long(-1L).equals(tabular_group_column)))) {
		 size = size+1;
	 }
	 Long[] cols = new Long[size];
	 int startIndex = 0;
	 if ( (tabular_group_column != null && !(new Long(-1L).equals(tabular_group_column))) ) {
		 cols[startIndex++] = tabular_group_column;
	 }
	 if (sortCols != null && sortCols.size()>0) {
		 for(int i=0;i< sortCols.size();i++) {
		  cols[startIndex++] = Long.parseLong(((OrderDetails)sortCols.get(i)).getColumnId().toString());
		 }
	 }
	 if (size > 0){
	   gc = ReportUtil.getInstance().getColumnTableDetails(module_id, cols, locale);
	 }

  }

  if ( (tabular_group_column != null && !(new Long(-1L).equals(tabular_group_column))) && gc!=null && gc.size()>0) {
	  TableColumn gcol=(TableColumn)gc.get(tabular_group_column);
	  Column col=new Column(gcol.tableAlias,gcol.columnName);
	  col.setColumnName(gcol.columnName);
	  if (isCustomView){
		   col.setColumnAlias(gcol.columnAlias);
	  }
	  else{
	   col.setColumnAlias(gcol.displayName);
	  }
	  sql.addSelectColumn(col);
	  col.setColumnName(gcol.columnName);
	  if (isCustomView){
	   col.setColumnAlias(gcol.columnAlias);
	  }
	  else{
	   col.setColumnAlias(gcol.displayName);
	  }
	  // The group column is sorted ascending ahead of the user's sort columns so the rows of one
	  // group stay together.
	  sql.addSortColumn(new SortColumn(col,true));
  }
  size = (sortCols!=null)?sortCols.size():0;


  // Adding the ordering columns
  if(size>0)
          {
                  TableColumn scol=null;
                  for(int i=0;i<size;i++)
                  {
                  OrderDetails orderDetails=(OrderDetails)sortCols.get(i);
                  // gc is set here because a non-empty sortCols makes the block at 368 fetch
                  // column details.
                  scol=(TableColumn)gc.get(Long.parseLong(orderDetails.getColumnId().toString()));
                  if(scol!=null) {
                          Column sortCol=new Column(scol.tableAlias,scol.columnName);
                          sortCol.setColumnName(scol.columnName);
                          sortCol.setTableAlias(scol.tableAlias);
                          // Prevents sorting twice on a column already sorted, such as a sort
                          // column that is also the group column.
                          if(!isSortColumnAlreadyAdded(sql, sortCol))
                                  sql.addSortColumn(new SortColumn( sortCol,orderDetails.isAscending().booleanValue()));
                  }
                          }
          }
  // Matrix rows are sorted ascending by group columns 1–5 in order. Null and -1 entries are
  // skipped.
  if (matrixGroup1!=null){
	  HashMap mdate = ReportUtil.getInstance().getColumnTableDetails(module_id, new Long[]{getMatrixGroupColumn1(), getMatrixGroupColumn2(), getMatrixGroupColumn3(), getMatrixGroupColumn4(), getMatrixGroupColumn5()}, locale);
	  if (mdate.size()>0){
	   TableColumn scol=(TableColumn)mdate.get(getMatrixGroupColumn1());
	   if(scol!=null) {
		   sql.addSortColumn(new SortColumn(new Column(scol.tableAlias,scol.columnName),true));
	   }
	   if ((getMatrixGroupColumn2() != null) && !(new Long(-1L).equals(getMatrixGroupColumn2()))){
	    TableColumn groupCol = (TableColumn)mdate.get(getMatrixGroupColumn2());
		if(groupCol != null){
	     sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias,groupCol.columnName),true));
		}
	   }
	   if ((getMatrixGroupColumn3() != null) && !(new Long(-1L).equals(getMatrixGroupColumn3()))){
	    TableColumn groupCol = (TableColumn)mdate.get(getMatrixGroupColumn3());
		if(groupCol != null){
	     sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias,groupCol.columnName),true));
		}
	   }
	   if ((getMatrixGroupColumn4() != null) && !(new Long(-1L).equals(getMatrixGroupColumn4()))){
	    TableColumn groupCol = (TableColumn)mdate.get(getMatrixGroupColumn4());
		if(groupCol != null){
	     sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias,groupCol.columnName),true));
		}
	   }
	   if ((getMatrixGroupColumn5() != null) && !(new Long(-1L).equals(getMatrixGroupColumn5()))){
	    TableColumn groupCol = (TableColumn)mdate.get(getMatrixGroupColumn5());
		if(groupCol != null){
	     sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias,groupCol.columnName),true));
		}
	   }
	  }
  }

	if (metricGroupColumns != null && metricGroupColumns.size() > 0) {
		HashMap metricGroupColumnDetails = null;
		// metricCols is sized to the whole list, so skipped entries leave trailing nulls: [A, -1,
		// B] becomes [A, B, null].
		Long[] metricCols = new Long[metricGroupColumns.size()];
		int metricStartIndex = 0;
		for (int i = 0; i < metricGroupColumns.size(); i++) {
			Long groupCol = (Long) metricGroupColumns.get(i);
			if (groupCol != null && !(new Long(-1L).equals(groupCol))) {
				metricCols[metricStartIndex++] = groupCol;
			}
		}
		metricGroupColumnDetails = ReportUtil.getInstance().getColumnTableDetails(module_id, metricCols, locale);
		//Adding Group By Clause

		java.util.List groupByList = new ArrayList();
		// Each metric group column is selected, grouped by and sorted ascending, in list order.
		for (int i = 0; i < metricGroupColumns.size(); i++) {
			Long groupCol = (Long) metricGroupColumns.get(i);
			if (groupCol != null && !(new Long(-1L).equals(groupCol))) {
				TableColumn tc = (TableColumn) metricGroupColumnDetails.get(groupCol);
				groupByList.add(Column.getColumn(tc.tableAlias, tc.columnName,tc.displayName));
				sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
				sql.addSortColumn(new SortColumn(new Column(tc.tableAlias, tc.columnName), true));
			}
		}
		if (groupByList.size()>0){
			GroupByClause gbc = new GroupByClause(groupByList);
			sql.setGroupByClause(gbc);
		}
	}

  // Only display_cols plus the href ids are selected below, because disp_cols is replaced with
  // this list at 509. Columns added earlier only for criteria, dates, charts, sorting or metrics
  // still shape the joins, but they never reach the select list unless they were display columns.
  Long[] tmp_cols = concat(display_cols,hrefids);
  HashMap restrictedColumnDetails = ReportUtil.getInstance().getColumnTableDetails(module_id,disp_cols, locale);
  Set<String> restrictedUserAPIKeys = com.adventnet.servicedesk.reports.utils.CustomReportUtil.getInstance().getRestrictedAPIKeys();
  for (int i = 0; i < disp_cols.size(); i++) {
	TableColumn columnDetails = (TableColumn)restrictedColumnDetails.get((Long) disp_cols.get(i));
	// Fields whose API name starts with "user." are checked against the restricted keys after the
	// 5-character prefix is removed, e.g. "user.abc" is checked as "abc". A match is logged and
	// fails with 4002.
	if(columnDetails != null && columnDetails.apiDisplayName != null && columnDetails.apiDisplayName.startsWith("user.")) {
		String apiKeyDisplayName = columnDetails.apiDisplayName;
		apiKeyDisplayName = apiKeyDisplayName.substring(5);
		if(restrictedUserAPIKeys.contains(apiKeyDisplayName)) {
			String message = " User Id : " + MDHUsers.getInstance().getUserId() + " don't have the permission to view this report(Report Name: " + getReportName() + ") as some user restricted fields exist in this report.";
			ServiceDeskUtil.getInstance().populateSystemLog("Report", "Custom Report", message, "", 1, 5);
			logger.log(Level.SEVERE,"Report :: {0}",message);
			throw new SDPAPIException("sdp.api.exception.unauthorized.to.view.reports", 4002);
		}
    }
}
  HashMap ct = reportUtil.getColumnTableDetails(module_id,tmp_cols, locale);
  disp_cols = apiReportUtil.convertToArrayList(tmp_cols, false);
  TableColumn tc=null;
  len=disp_cols.size();
  ArrayList dateCols = null;
  Vector multiValueColumnIds = new Vector();
  Hashtable multiValueColumnHash = new Hashtable();
  Vector multiValueColumnDetails = new Vector();
  if(retainDateFormat){
          dateCols = new ArrayList();
  }

  for (int i=0;i<len;i++){
          tc=(TableColumn)ct.get((Long)disp_cols.get(i));
          if (tc!=null) {
          // For the API, columns with an API name are not selected here. Their id maps to
          // "alias.column" and is handed to getAPIReportSQLDetails at 832.
          if(isFromAPI && tc.apiDisplayName != null){
                  multiValueColumnIds.add((Long)disp_cols.get(i));
                  multiValueColumnHash.put(disp_cols.get(i).toString(),new Column(tc.tableAlias, tc.columnName).toString());
          }
          else  {
      if (isCustomView) {
        sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.columnAlias));
      } else {
      String colAlias = tc.columnAlias;
						if (reportType.equals("Request Metrics Report")) {
							// In a Request Metrics report the alias prefix chooses the aggregate:
							// Count_ gives COUNT, Average_ gives AVG, and the others below give a
							// percentage.
							if (colAlias.startsWith("Count_")) {
								Column countColumn = Column.getColumn(tc.tableAlias, tc.columnName,tc.displayName);
								countColumn = countColumn.count();
								countColumn.setColumnAlias(tc.displayName);
								countColumn.setTableAlias(tc.tableAlias);
								sql.addSelectColumn(countColumn);
							}
							else if (colAlias.startsWith("Average_")) {
								Column countColumn = Column.getColumn(tc.tableAlias, tc.columnName,tc.displayName);
								countColumn = countColumn.average();
								countColumn.setColumnAlias(tc.displayName);
								countColumn.setTableAlias(tc.tableAlias);
								sql.addSelectColumn(countColumn);
							}
							else if (colAlias.startsWith("Percentage_") || colAlias.startsWith("Compliance_")) {
								// Percentage_ and Compliance_ self-join the column's table under a
								// new alias (column alias + table alias) on WORKORDERID. The join
								// keeps only rows whose flag is TRUE for Percentage_ and FALSE for
								// Compliance_.
								String newTableAlias = tc.columnAlias + tc.tableAlias;
								Criteria joinCriteria = new Criteria(Column.getColumn(base_table.getTableAlias(), "WORKORDERID"), Column.getColumn(newTableAlias, "WORKORDERID"), 0);
								if (colAlias.startsWith("Percentage_")) {
									joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(tc.tableAlias, tc.columnName), Boolean.TRUE, 0));
								}
								else{
									joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(tc.tableAlias, tc.columnName), Boolean.FALSE, 0));
								}
								Join newJoin = new Join(base_table.getTableName(), base_table.getTableAlias(), tc.tableName, newTableAlias, joinCriteria, 1);
								sql.addJoin(newJoin);

								// Value is count(joined) * 100 / count(all), in BIGINT, so the
								// division truncates: 2 of 3 gives 200 / 3 = 66.
								Column c1 = Column.createOperation(Operation.operationType.MULTIPLY,Column.getColumn(newTableAlias, tc.columnName).count(),100);
								c1.setDataType("BIGINT");
								Column c3 = Column.getColumn(tc.tableAlias, tc.columnName);
								c3=c3.count();
								c3.setDataType("BIGINT");
								Column c2 = Column.createOperation(Operation.operationType.DIVIDE,c1,c3);
								c2.setDataType("BIGINT");

								// The division is only used when the WHEN condition on the
								// denominator count against 0 holds; otherwise the column is 0.
								CaseExpression ce = new CaseExpression(tc.displayName);
								ce.addWhen(new Criteria(c3,Integer.valueOf(0),1),c2);
								ce.elseVal(0L);
								ce.setDataType("BIGINT");
								sql.addSelectColumn(ce);
							}
							else{
								sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
							}
						}else if("java.lang.Boolean".equals(tc.dataType)) {
						  sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
        } else {
		          sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
        }
      }
      // Recorded as "alias.column" so the text can be wrapped in longtodate(...) at 869.
      if(retainDateFormat && "java.util.Date".equals(tc.dataType)){
              dateCols.add(tc.tableAlias+"."+tc.columnName);
      }
                  }
   }
  }
	 multiValueColumnDetails.add(multiValueColumnIds);
	 multiValueColumnDetails.add(multiValueColumnHash);

	  if (chartProperties!=null && chartProperties.size()>0 && !isCustomView) {
		  long chartType = Long.parseLong(chartProperties.get("chartType").toString());
		  SDResourceBundle bnd;
		  Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
		  // Falls back to "NA" when the setting is missing. The value is then used as a resource
		  // key, and the raw value is kept if the lookup fails. Quotes are removed rather than
		  // escaped.
		  String def_value = (String)fld.get("replace_null_as");
		  if (def_value==null) {
				  def_value = "NA";
		  }
		  bnd = null;
		  try {
				  bnd = new SDResourceBundle(locale);
				  def_value = bnd.getString(def_value);
				  def_value = def_value.replaceAll("\'","");
		  } catch (Exception e) { }
		  // These copies are taken before any numeric override, so forcing "0" for one axis does
		  // not change the default of the others.
		  String def_value2 = def_value;
		  String def_value3 = def_value;
		  if (reportUtil.isSingleSeriesChart(chartType)) {
				  Long group_column = (Long)chartProperties.get("group_column");
				  Long data_column = (Long)chartProperties.get("data_column");
				  String summary_by = (String)chartProperties.get("summary_by");
				  // With no data column, or -1, the group column itself is counted.
				  if (data_column==null || data_column.longValue()==-1) {
					  data_column=group_column;
				  }
				  Long[] tmp = new Long[2];
				  tmp[0] = group_column;
				  tmp[1] = data_column;
				  ct = reportUtil.getColumnTableDetails(module_id,tmp, locale);
				  tc = (TableColumn)ct.get(data_column);
				  boolean isNumericColumn = false;
				  if ("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) || "java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) || "java.lang.Double".equals(tc.dataType)){
						  def_value = "0";
						  isNumericColumn = true;
					  }
				  // COUNT also groups by the data column, whereas SUM aggregates it across each
				  // group.
				  if ("count".equals(summary_by)){
					  sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "COUNT", def_value));
						  sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
				  }
				  else{
					  sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "SUM", def_value));
				  }
				  // Ordered by the aggregate, descending, by default. A date group column orders
				  // by the second select column, ascending, so the chart runs in time order.
				  String order_by=" order by 1 desc";
	      
	          isNumericColumn = false;
			  tc = (TableColumn)ct.get(group_column);
			  if ("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) || "java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) || "java.lang.Double".equals(tc.dataType)){
				  def_value = "0";
				  isNumericColumn = true;
				  if ("java.util.Date".equals(tc.dataType)) {
					  order_by = " order by 2 asc";
				  }
			  }
			  sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
			  sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
			  addMSPAggrigateColumn(sql, sql_chart);
			  MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
			  String tmp_qry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
			  tmp_qry = tmp_qry.replaceAll("BINARY ","");
			  tmp_qry = tmp_qry+order_by;
			  qry.put("chart_query",tmp_qry);
		  }
		  else if (reportUtil.isBarChartFamily(chartType))  {
				  Long barXGroup1 = (Long)chartProperties.get("barXGroup1");
				  Long barXGroup2 = (Long)chartProperties.get("barXGroup2");
				  Long barYCountColumn = (Long)chartProperties.get("barYCountColumn");
				  String order_by=" order by 1 desc";
				  if(barXGroup2==null){
					  barXGroup2=barXGroup1;
				  }
				  Long[] tmp = new Long[3];
				  tmp[0] = barXGroup1;
				  tmp[1] = barXGroup2;
				  tmp[2] = barYCountColumn;
				  ct = reportUtil.getColumnTableDetails(module_id,tmp, locale);

				  tc = (TableColumn)ct.get(barYCountColumn);
				  boolean isNumericColumn = false;
				  if ("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) || "java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) || "java.lang.Double".equals(tc.dataType)){
						  def_value = "0";
						  isNumericColumn = true;
					  }
				  sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "COUNT", def_value));
				  sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
	    
	        boolean isNumericColumn1 = false;
				  TableColumn tc1 = (TableColumn)ct.get(barXGroup1);
				  // A numeric or date X group orders ascending instead of by count. Date still
				  // orders by column 2.
				  if ("java.util.Date".equals(tc1.dataType) || "java.lang.Boolean".equals(tc1.dataType) || "java.lang.Long".equals(tc1.dataType) || "java.lang.Double".equals(tc1.dataType)){
					  isNumericColumn1 = true;
					  def_value2 = "0";
					  order_by=" order by 1 asc";
					  if ("java.util.Date".equals(tc1.dataType)) {
						  order_by = " order by 2 asc";
					  }
				  }
				  sql_chart.addSelectColumn(getCoalesceFunction(tc1, isNumericColumn1, null, def_value2));

				  sql_chart.addGroupByColumn(getCoalesceFunction(tc1, isNumericColumn1, null, def_value2));
	    
	    boolean isNumericColumn2 = false;
				  TableColumn tc2 = (TableColumn)ct.get(barXGroup2);
				  if(tc2!=null)  {
					  if ("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) || "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) || "java.lang.Double".equals(tc2.dataType)){
						  isNumericColumn2 = true;
						  def_value3 = "0";
					  }
					sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value3));
					sql_chart.addGroupByColumn(getCoalesceFunction(tc2, isNumericColumn2, null, "1"));
				  }
				  addMSPAggrigateColumn(sql,sql_chart);
				  MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
				  String tmp_qry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
				  if (reportUtil.isBarChartFamily(chartType) && isNumericColumn1 == true) {
					logger.log(Level.FINE,"Report :: isNumeric of GroupBy term is {0}",isNumericColumn1);
					logger.log(Level.FINE,"Report :: Restructuring Query for Stacked Bar Chart (2D/3D)");
					String groupByClause = "GROUP BY ";
					java.util.List<Function> functionList = sql_chart.getGroupByColumns();
					// Everything in the generated text after the first "GROUP BY" is dropped. The
					// clause is rebuilt from bare columns, e.g. GROUP BY COALESCE(a.x, 0) becomes
					// GROUP BY a.x. The order_by suffix is appended afterwards at 722.
					tmp_qry = tmp_qry.split("GROUP BY")[0];
					for (Function f : functionList) {

						// Unwrap nested functions down to the underlying column
						Object[] functionArgs = f.getFunctionArguments();
						// Walks down the first argument of each nested function until it reaches a
						// Column. The class test is an exact name match, and every level must be
						// either a Column or a Function.
						while(!(functionArgs[0].getClass().getName()).equals("com.adventnet.ds.query.Column"))
						functionArgs = ((Function) functionArgs[0]).getFunctionArguments();
						groupByClause += ((Column) functionArgs[0]).getTableAlias() + ".";
						groupByClause += ((Column) functionArgs[0]).getColumnName() + ", ";
					}
					// Drops the trailing ", " left by the loop.
					groupByClause = groupByClause.substring(0, groupByClause.length()-2);
					logger.log(Level.FINE,"Report :: GroupBy Clause is : {0}",groupByClause);
					tmp_qry = tmp_qry + groupByClause;
					logger.log(Level.FINE,"Report :: tmpQry is : {0}",tmp_qry);
				  }
				  tmp_qry = tmp_qry.replaceAll("BINARY ", "");
				  tmp_qry = tmp_qry+order_by;
				  qry.put("chart_query",tmp_qry);
		  }
		  else if (reportUtil.isMultiSeriesChart(chartType))  {
				  Long lineXDate = (Long)chartProperties.get("lineXDate");
				  Long lineXGroup = (Long)chartProperties.get("lineXGroup");
				  // The Y column is the X group column itself. Rows are sorted by the date column,
				  // and no GROUP BY is added.
				  Long lineYCountColumn = lineXGroup;
				  Long[] tmp = new Long[3];
				  tmp[0] = lineXDate;
				  tmp[1] = lineXGroup;
				  tmp[2] = lineYCountColumn;
				  ct = reportUtil.getColumnTableDetails(module_id,tmp, locale);
				  tc = (TableColumn)ct.get(lineYCountColumn);
				  sql_chart.addSelectColumn(new Column(tc.tableAlias,tc.columnName));
				  TableColumn tc1 = (TableColumn)ct.get(lineXDate);
				  sql_chart.addSortColumn(new SortColumn(tc1.tableAlias,tc1.columnName,true));
				  TableColumn tc2 = (TableColumn)ct.get(lineXGroup);
				  boolean isNumericColumn2 = false;
				  if ("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) || "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) || "java.lang.Double".equals(tc2.dataType)){
						  def_value2 = "0";
						  isNumericColumn2 = true;
					  }
				  sql_chart.addSelectColumn(getCoalesceFunction(tc1, true, null, "0"));
				  sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value2));
				  MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
				  String tmp_qry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
				  tmp_qry = tmp_qry.replaceAll("BINARY ","");
				  qry.put("chart_query",tmp_qry);
		  }
          else if (reportUtil.isTimeSeriesChart(chartType))  {
                  Long timeXDate = (Long)chartProperties.get("timeXDate");
                  Long timeXGroup = (Long)chartProperties.get("timeXGroup");
                  Long timeYCountColumn = (Long)chartProperties.get("timeYCountColumn");
                  Long[] tmp = new Long[3];
                  tmp[0] = timeXDate;
                  tmp[1] = timeXGroup;
                  tmp[2] = timeYCountColumn;
                  ct = reportUtil.getColumnTableDetails(module_id,tmp, locale);
                  tc = (TableColumn)ct.get(timeYCountColumn);
                  sql_chart.addSelectColumn(new Column(tc.tableAlias,tc.columnName));
                  TableColumn tc1 = (TableColumn)ct.get(timeXDate);
                  sql_chart.addSortColumn(new SortColumn(tc1.tableAlias,tc1.columnName,true));
                  TableColumn tc2 = (TableColumn)ct.get(timeXGroup);
		  boolean isNumericColumn2 = false;
                  if ("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) || "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) || "java.lang.Double".equals(tc2.dataType)){
                          def_value2 = "0";
                          isNumericColumn2 = true;
                  }
                  sql_chart.addSelectColumn(getCoalesceFunction(tc1, true, null, "0"));
                  sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value2));
                  MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
                  String tmp_qry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
		  tmp_qry = tmp_qry.replaceAll("BINARY ","");
                  qry.put("chart_query",tmp_qry);
          }
          else if (reportUtil.isAreaChart(chartType))  {
                  Long lineXDate = (Long)chartProperties.get("areaXDate");
                  Long lineXGroup = (Long)chartProperties.get("areaXGroup");
                  Long lineYCountColumn = lineXGroup;
                  Long[] tmp = new Long[3];
                  tmp[0] = lineXDate;
                  tmp[1] = lineXGroup;
                  tmp[2] = lineYCountColumn;
                 ct = reportUtil.getColumnTableDetails(module_id,tmp, locale);
                 tc = (TableColumn)ct.get(lineYCountColumn);
                 sql_chart.addSelectColumn(new Column(tc.tableAlias,tc.columnName));
                 TableColumn tc1 = (TableColumn)ct.get(lineXDate);
		 boolean isNumericColumn1 = false;
                 if ("java.util.Date".equals(tc1.dataType) || "java.lang.Boolean".equals(tc1.dataType) || "java.lang.Integer".equals(tc1.dataType) || "java.lang.Long".equals(tc1.dataType) || "java.lang.Double".equals(tc1.dataType)){
                          isNumericColumn1 = true;
	                  def_value = "0";
                  }
                  sql_chart.addSortColumn(new SortColumn(tc1.tableAlias,tc1.columnName,true));
                  TableColumn tc2 = (TableColumn)ct.get(lineXGroup);
		  boolean isNumericColumn2 = false;
                  if ("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) || "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) || "java.lang.Double".equals(tc2.dataType)){
                          def_value2 = "0";
                          isNumericColumn2 = true;
                  }
                  sql_chart.addSelectColumn(getCoalesceFunction(tc1, true, null, "0"));
                  sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value2));
                  MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
                  String tmp_qry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
                  tmp_qry = tmp_qry.replaceAll("BINARY ","");
                  qry.put("chart_query",tmp_qry);
          }
     }

     // Dynamic report filters
	sql = alterFinalReportSQL(sql, userId);
	logger.log(Level.FINE, "Report :: SQL in CoreReportDesigner : {0}", sql);
	logger.log(Level.FINE, "Report :: SQL String : {0}", RelationalAPI.getInstance().getSelectSQL(sql));
	
	// The shown query is cloned before the helpdesk criteria are added. It therefore never carries
	// them, while the executed query does unless opened with the query editor or built for a
	// custom view.
	SelectQuery showQueryOptionSQL = (SelectQuery) sql.clone();
	if(!openWithQueryEditor){
		if(!isCustomView){
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		}
	}
	qry.put("select_query_object", sql);

  // The report query text is built after the helpdesk criteria; BINARY is removed from the text
  // only, not from the query object.
  rquery = RelationalAPI.getInstance().getSelectSQL(sql).replaceAll("BINARY","");
  String showQuerySQL = RelationalAPI.getInstance().getSelectSQL(showQueryOptionSQL).replaceAll("BINARY","");
  if(isFromAPI && !multiValueColumnDetails.isEmpty()){
        List gcColList = sql.getGroupByColumns();
        boolean isgroupByAdded = false;
        if((gcColList != null) && !gcColList.isEmpty()) {
                isgroupByAdded = true;
        }

		HashMap apiMap = getAPIReportSQLDetails(multiValueColumnDetails, locale, isgroupByAdded);
        String functionStr = (String) apiMap.get("multivalue_functions");
        qry.put("multivalue_functions", functionStr);
        qry.put("multivalue_columnHeader", (Hashtable) apiMap.get("multivalue_columnHeader"));
        qry.put("multivalue_columnRDT", (Hashtable) apiMap.get("multivalue_columnRDT"));
        qry.put("multicolumn_details", (Hashtable) apiMap.get("multicolumn_details"));
        // Makes sure the per-database helper functions exist for the multi-value columns. The
        // returned value is not used.
        if("postgres".equals(dbserver)){
                  ReportUtil.getInstance().isPOSTGRESQLFunctionsAlreadyCreated();
          }
        if("mssql".equals(dbserver)){
            ReportUtil.getInstance().isSQLFunctionsAlreadyCreated();
        }
    }

String customCriteria = null;
len = joinTables.size();
// CUSTOM_CRITERIA from every join row is concatenated in join order with no separator. The result
// is then appended to the chart, report and shown queries.
for(int i=0; i<len; i++) {
	td=(Row)joinTables.get(i);
	if(td.get("CUSTOM_CRITERIA")!=null) {
		if(customCriteria==null) {
			customCriteria = (String)td.get("CUSTOM_CRITERIA");
		} else {
			customCriteria = customCriteria + (String)td.get("CUSTOM_CRITERIA");
		}
	}
}

if(customCriteria!=null) {
	String chart_query = (String)qry.get("chart_query");
	if(chart_query!=null) qry.put("chart_query",appendQuery(chart_query, customCriteria));
	rquery = appendQuery(rquery, customCriteria);
	showQuerySQL = appendQuery(showQuerySQL, customCriteria);
}
// dateCols is only non-null when retainDateFormat is set, and the check order relies on that.
if(retainDateFormat && dateCols.size() > 0){
	int date_cols_size = dateCols.size();
	for(int j=0; j<date_cols_size; j++){
		String columnName = (String)dateCols.get(j);
		rquery = rquery.replaceAll(columnName, "longtodate("+columnName+")");
		showQuerySQL = showQuerySQL.replaceAll(columnName, "longtodate("+columnName+")");
	}
}
len=disp_cols.size();
for (int i=0;i<len;i++){
	tc=(TableColumn)ct.get(disp_cols.get(i));
	if (tc!=null && !isCustomView) {
		// A reference of the form alias.column_ (trailing underscore) becomes CAST(alias.column AS
		// CHAR(1)). Custom views are left unchanged.
		rquery = rquery.replaceAll(tc.tableAlias+"."+tc.columnName+"_", "CAST("+tc.tableAlias+"."+tc.columnName+" AS CHAR(1))");
		showQuerySQL = showQuerySQL.replaceAll(tc.tableAlias+"."+tc.columnName+"_", "CAST("+tc.tableAlias+"."+tc.columnName+" AS CHAR(1))");
	}
}

String moduleName = ReportUtil.getInstance().getModuleName(getModuleID());
String defaultValue = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
SDResourceBundle bnd = new SDResourceBundle(locale);
// If the lookup fails, the raw setting value is kept.
try {
	defaultValue = bnd.getString(defaultValue);
} catch (Exception e) {}
// Escape quotes before embedding the value in the SQL literal
defaultValue = defaultValue.replace("'", "''");
// For tasks, an extra "Estimated Effort Str" column is spliced in before ESTIMATEDEFFORT. It joins
// the non-zero days, hours and minutes with localized unit words, e.g. 1 day, 2 hours and 0
// minutes gives "1 <day> 2 <hrs> ". A zero total gives the null replacement value.
if(moduleName.equals("sdp.reports.tasks")) {
	if(rquery.indexOf("ESTIMATEDEFFORT") != -1) {

		// The text replaced must match the generated SQL exactly. PostgreSQL uses unquoted names
		// and ||, while the other form uses quoted names and + with varchar casts.
		if ("postgres".equals(dbserver)) {
			rquery = rquery.replace("taskdet.ESTIMATEDEFFORT AS", "(case when taskdet.estimatedeffort = 0 then '"+defaultValue+"' else (case when taskdet.estimatedeffortdays != 0 then (taskdet.estimatedeffortdays || ' "+bnd.getString("sdp.contract.printView.day")+" ') else '' end || case when taskdet.estimatedefforthours != 0 then (taskdet.estimatedefforthours || ' "+bnd.getString("sdp.common.hrs")+" ') else '' end || case when taskdet.estimatedeffortminutes != 0 then (taskdet.estimatedeffortminutes || ' "+bnd.getString("sdp.common.mins")+" ') else '' end) end) AS \"Estimated Effort Str\" , taskdet.ESTIMATEDEFFORT AS");
		}
		else {
			rquery = rquery.replace("\"taskdet\".\"ESTIMATEDEFFORT\" AS", "CASE WHEN \"taskdet\".\"ESTIMATEDEFFORT\" = 0 THEN '"+defaultValue+"' ELSE (CASE WHEN \"taskdet\".\"ESTIMATEDEFFORTDAYS\" != 0 THEN CAST(\"taskdet\".\"ESTIMATEDEFFORTDAYS\" AS varchar(10)) + ' "+bnd.getString("sdp.contract.printView.day")+" ' ELSE ''END) + (CASE WHEN \"taskdet\".\"ESTIMATEDEFFORTHOURS\" != 0 THEN CAST(\"taskdet\".\"ESTIMATEDEFFORTHOURS\" AS varchar(10)) + ' "+bnd.getString("sdp.common.hrs")+" ' ELSE ''END) + (CASE WHEN \"taskdet\".\"ESTIMATEDEFFORTMINUTES\" != 0 THEN CAST(\"taskdet\".\"ESTIMATEDEFFORTMINUTES\" AS varchar(10)) + ' "+bnd.getString("sdp.common.mins")+" ' ELSE ''END) END AS \"Estimated Effort Str\" , \"taskdet\".\"ESTIMATEDEFFORT\" AS");
		}
	}
}

// Printing select query and showQuerySQL in logs
logger.log(Level.FINE, "Report :: Report Query : {0}", rquery);
logger.log(Level.FINE, "Report :: Show Query : {0}", showQuerySQL);

qry.put("report_query", rquery);
qry.put("showQuerySQL_query", showQuerySQL);

return qry;
}
}
