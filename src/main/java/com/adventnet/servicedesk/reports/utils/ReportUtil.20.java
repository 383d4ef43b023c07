package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a report's chart selection, filters and date range into search criteria for the module's
 * list view.
 */
@SuppressWarnings("unchecked")
public class ReportUtil {

	/**
	 * Builds the list-view JSON for a clicked chart point: module,
	 * customReportFilters.list_info.search_criteria and title. chartColumnDetails maps a column's
	 * display name to the clicked value, plus an optional otherNegate list.
	 */
	public JSONObject getListViewJSON(Long reportId, Map<String, String> chartColumnDetails) throws Exception {
		// The otherNegate entry in chartColumnDetails is a list joined by this two-character
		// separator.
		String comma = ":;";
		SDResourceBundle bnd = new SDResourceBundle (ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		// This text marks empty values in chart output. It is translated when the bundle has a key
		// for it, so comparisons against clicked values use the shown label.
		String defaultValue = getInstance().getReportSettingVariables().get("replace_null_as").toString();
		try {
			defaultValue = bnd.getString(defaultValue);
		}catch(Exception ex) {
			// no resource for this key: keep the raw value
		}
		
		DataObject submoduleDo = getReportSubModules();

		JSONObject listInfo = new JSONObject();

		Long userID = ServiceDeskUtil.getInstance().getUserId();
		HashMap<String, HashMap<String,String>> columnAPInames = initAPINames();
		List<String> otherNegate = new ArrayList<>();
		if(chartColumnDetails.get("otherNegate") != null) {
			// The list is fixed-size; constructChartCriteria receives it as a read-only set of
			// values.
			otherNegate = Arrays.asList(chartColumnDetails.get("otherNegate").split(comma));
		}
        String andOperator = "and";
        String customReportFilters="customReportFilters";
        String list_info="list_info";
        String search_criteria="search_criteria";
        String children="children";
        listInfo.put(customReportFilters,new JSONObject());
		listInfo.getJSONObject(customReportFilters).put(list_info, new JSONObject().put(search_criteria, new JSONArray()));

		// A missing edited or fresh flag counts as TRUE. Stored report data is then loaded only
		// when a non-zero reportId is given.
		Boolean isEditedReport = (Boolean) getUserReportProperties(userID + "_editedReport");
		Boolean isFreshReport = (Boolean) getUserReportProperties(userID + "_freshReport");

		if (isEditedReport == null) {
			isEditedReport = Boolean.TRUE;
		}

		if (isFreshReport == null) {
			isFreshReport = Boolean.TRUE;
		}


		CoreReportDesigner reportDesigner = getDesignerObject(userID, null);
		// Saved definitions are fetched when a real report id exists, or when the session report
		// is neither edited nor fresh. Otherwise the designer's in-session state is used as is.
		if ( !(reportId == null || reportId.longValue() == 0) || (!isEditedReport && !isFreshReport)) {
			reportDesigner.fetchNarrowData(reportId, Locale.getDefault());
			reportDesigner.fetchAllData(reportId, Locale.getDefault());
		}

		Long moduleId = reportDesigner.getModuleID();
		String moduleName = getModuleAPIName(moduleId);
		listInfo.put("module",moduleName);
		
		HashMap chartProperties = reportDesigner.getChartProperties();
		// chartType must be present and numeric, or parseLong throws. Types not matched below add
		// an empty chart criteria object.
		long chartType = Long.parseLong(chartProperties.get("chartType").toString());
		JSONObject reportChartCriteria = new JSONObject();
		
		if(chartType == 11) {			
			Long timeXDate =  (Long) chartProperties.get("timeXDate");			
			Long timeXGroup = (Long) chartProperties.get("timeXGroup");			
			ColumnData timeXDateColumn = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(timeXDate);			
			ColumnData timeXGroupColumn = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(timeXGroup);
			String dFormat = chartProperties.get("timeDateFormat").toString().trim();
			String tableName=null;
			String dbColumnName = timeXDateColumn.COLUMN_NAME;
			// tableName stays null when the DataObject has no ReportSubModules table; getApiName
			// then works from the module and column names only.
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), timeXDateColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			String chartEventValue =  chartColumnDetails.get(timeXDateColumn.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName,tableName,dbColumnName,timeXDateColumn.DISPLAY_NAME,columnAPInames,chartEventValue);
			
			Long chartDayStart = null;
			Long chartDayEnd = null;

			// A click on the null bucket is matched against the replace_null_as text. Date columns
			// match by IN over the empty-date values. Other columns use IS null on the part before
			// the first dot, so "site.name" becomes "site". udf_fields names are kept whole.
			if(defaultValue.equals(chartEventValue)){
				JSONObject criteria = null; 
            	if(Date.class.getName().equals(timeXDateColumn.DATA_TYPE)) {
	    			criteria=constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName),getEmptyDateValues(),Operation.Conditions.IN.getKey(),andOperator);
	    			
 	    		}else {
	    			criteria=constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : apiColumnName.split("[.]")[0],JSONObject.NULL,Operation.Conditions.IS.getKey(),andOperator);
	    		}
            	// The null-bucket criteria replaces reportChartCriteria rather than nesting into
            	// it; at this point it is still the empty object.
            	reportChartCriteria = criteria;
			}else{
				switch (dFormat) {
	                case "Year":
	                    dFormat = "yyyy";
	                    SimpleDateFormat chartDateFormat = new SimpleDateFormat(dFormat);
	                    Date chartDate = chartDateFormat.parse(chartEventValue);
	                    chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	                    chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
	                    Calendar c = Calendar.getInstance();
	                    c.setTime(chartDate);
	                    // The month must be set before the day maximum is taken.
	                    // getActualMaximum(MONTH) is December, so "2023" spans 2023-01-01 to
	                    // 2023-12-31.
	                    c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
	                    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
	                    chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
	                    break;
	                case "Month":
	                    dFormat = "MMM-yyyy";
	                    chartDateFormat = new SimpleDateFormat(dFormat);
	                    chartDate = chartDateFormat.parse(chartEventValue);
	                    chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	                    chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
	                    c = Calendar.getInstance();
	                    c.setTime(chartDate);
	                    // "Mar-2024" gives 2024-03-01 to 2024-03-31. MMM is parsed with the
	                    // default locale's month names.
	                    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
	                    chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
	                    break;
	                case "Day":
	                    dFormat = "dd-MMM-yyyy";
	                    chartDateFormat = new SimpleDateFormat(dFormat);
	                    chartDate = chartDateFormat.parse(chartEventValue);
	                    chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	                    chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
	                    chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayEnd"));	                    
	                    break;
	                  case "Week":
	                      // Y is the week-based year, ww the week number and u the day number
	                      // where 1 is Monday. Parsing follows the default Calendar locale's week
	                      // rules, while the range below always runs Monday to Sunday.
	                      dFormat = "YYYY-'W'ww-u";
	                      chartDateFormat = new SimpleDateFormat(dFormat);
	                      chartDate = chartDateFormat.parse(chartEventValue);
	                      chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	                      c = Calendar.getInstance();
	                      c.setTime(chartDate);
	                      LocalDate date = LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
	                      LocalDate start = date;
	                      // A parsed Wednesday moves back two days to Monday and, below, forward
	                      // four days to Sunday. A date already on Monday or Sunday stays put.
	                      while(start.getDayOfWeek() != DayOfWeek.MONDAY){
	                          start = start.minusDays(1);
	                      }
	                      // The LocalDate is turned into a Date at midnight in the default time
	                      // zone, so the yyyy-MM-dd text matches the calendar day that was walked
	                      // to.
	                      chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(Date.from(start.atStartOfDay().atZone(Calendar.getInstance().getTimeZone().toZoneId()).toInstant())), "DayStart"));
	                      
	                      c = Calendar.getInstance();
	                      c.setTime(chartDate);
	                      LocalDate end = date;
	                      while(end.getDayOfWeek() != DayOfWeek.SUNDAY){
	                          end = end.plusDays(1);
	                      }
	                      chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(Date.from(end.atStartOfDay().atZone(Calendar.getInstance().getTimeZone().toZoneId()).toInstant())), "DayEnd"));
	                      break;
	                  case "Quarter":
	                      String quarter = chartEventValue.split("-")[0];
	                      // The quarter label is quoted as a literal, so "Q2-2024" parses as 1 Jan
	                      // 2024. The month is then set from the label.
	                      dFormat = "'"+ quarter +"'-yyyy";
	                      chartDateFormat = new SimpleDateFormat(dFormat);
	                      chartDate = chartDateFormat.parse(chartEventValue);
	                      chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	                      c = Calendar.getInstance();
	                      c.setTime(chartDate);
	                      // Start month per quarter: for Q2 the range starts 1 Apr. A label other
	                      // than Q1 to Q4 leaves the month unchanged.
	                      if("Q1".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.JANUARY);
	                      } else if("Q2".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.APRIL);
	                      } else if("Q3".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.JULY);
	                      } else if("Q4".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.OCTOBER);
	                      }
	                      c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
	                      chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayStart"));
	                      
                          // The end month is set before its last day is computed, so Q2 ends 30
                          // Jun and Q1 ends 31 Mar.
                          if("Q1".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.MARCH);
	                      } else if("Q2".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.JUNE);
	                      } else if("Q3".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.SEPTEMBER);
	                      } else if("Q4".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.DECEMBER);
	                      }
	                      c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
	                      chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
	                      break;
	                }
	                JSONArray dateFiltersArray = new JSONArray();
                    dateFiltersArray.put(chartDayStart);
                    dateFiltersArray.put(chartDayEnd);
                    // BETWEEN takes the two-element [dayStart, dayEnd] array built above.
                    reportChartCriteria = childCriteriaConstructor(reportChartCriteria,constructSearchCriteria(apiColumnName,dateFiltersArray, Operation.Conditions.BETWEEN.getKey(),andOperator));
                }

			// tableName is reset so a DataObject without ReportSubModules cannot carry the first
			// column's table into the group column's lookup.
			tableName=null;
			dbColumnName = timeXGroupColumn.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), timeXGroupColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			chartEventValue =  chartColumnDetails.get(timeXGroupColumn.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName,tableName,dbColumnName,timeXGroupColumn.DISPLAY_NAME,columnAPInames,chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria,timeXGroupColumn,chartEventValue,apiColumnName,otherNegate);
		} else if(chartType == 1 || chartType == 4 || (chartType >= 14 && chartType <=17)) {
			Long groupColumn=null;
			if(chartType == 4){
				// Chart type 4 groups by barXGroup1; the other types in this branch use
				// group_column.
				groupColumn = (Long) chartProperties.getOrDefault("barXGroup1", null);

			}else{
				groupColumn = (Long) chartProperties.getOrDefault("group_column", null);
			}
			ColumnData groupColumnData = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(groupColumn); // HashMap<ColId,Columndata> Columndata--> columname,dataType,dbcolumn
			String chartEventColumn = groupColumnData.DISPLAY_NAME;
			String tableName=null;
			String dbColumnName = groupColumnData.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), groupColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			String chartEventValue = chartColumnDetails.get(groupColumnData.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName,tableName,dbColumnName,chartEventColumn,columnAPInames,chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria,groupColumnData,chartEventValue,apiColumnName,otherNegate);

		} else if(chartType == 6 || chartType == 18) {
			Long barXGroup1=null;
			Long barXGroup2=null;
			barXGroup1 = (Long) chartProperties.getOrDefault("barXGroup1", null);
			barXGroup2 = (Long) chartProperties.getOrDefault("barXGroup2", null);
			
			ColumnData barXGroup1ColumnData = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(barXGroup1); // HashMap<ColId,Columndata> Columndata--> columname,dataType,dbcolumn
			ColumnData barXGroup2ColumnData = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(barXGroup2);
			String tableName=null;
			String dbColumnName = barXGroup1ColumnData.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), barXGroup1ColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			String chartEventValue =  chartColumnDetails.get(barXGroup1ColumnData.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName,tableName,dbColumnName,barXGroup1ColumnData.DISPLAY_NAME,columnAPInames,chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria,barXGroup1ColumnData,chartEventValue,apiColumnName,otherNegate);

			tableName=null;
			dbColumnName = barXGroup2ColumnData.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), barXGroup2ColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			chartEventValue =  chartColumnDetails.get(barXGroup2ColumnData.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName,tableName,dbColumnName,barXGroup2ColumnData.DISPLAY_NAME,columnAPInames,chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria,barXGroup2ColumnData,chartEventValue,apiColumnName,otherNegate);
		} else if(chartType == 10 || chartType == 12 || chartType == 13 || chartType == 19 || chartType == 20) { 
			JSONObject criteria = new JSONObject();
			Long chartXDate = null;
			Long chartXGroup = null;
			SimpleDateFormat chartDateFormat = null;
			String df = null;
					
			if(chartType == 10 || chartType == 13 || chartType == 19 || chartType == 20){
				chartXDate = (Long) chartProperties.getOrDefault("lineXDate", null);
				chartXGroup = (Long) chartProperties.getOrDefault("lineXGroup", null);
				df = (String) chartProperties.get("lineDateFormat");
			} else if(chartType == 12){
				chartXDate = (Long) chartProperties.getOrDefault("areaXDate", null);
				chartXGroup = (Long) chartProperties.getOrDefault("areaXGroup", null);
				df = (String) chartProperties.get("areaDateFormat");
			}
			
			ColumnData chartXDateColumn = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(chartXDate); // HashMap<ColId,Columndata> Columndata--> columname,dataType,dbcolumn
			ColumnData chartXGroupColumn = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(chartXGroup);
			String tableName=null;
			String dbColumnName = chartXDateColumn.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), chartXDateColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			String chartEventValue =  chartColumnDetails.get(chartXDateColumn.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName,tableName,dbColumnName,chartXDateColumn.DISPLAY_NAME,columnAPInames,chartEventValue);

			if(defaultValue.equals(chartEventValue)){
				if(Date.class.getName().equals(chartXDateColumn.DATA_TYPE)) {
	    			criteria=constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName),getEmptyDateValues(),Operation.Conditions.IN.getKey(),andOperator);
	    		}else {
	    			criteria=constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : apiColumnName.split("[.]")[0],JSONObject.NULL,Operation.Conditions.IS.getKey(),andOperator);
	    		}
            	reportChartCriteria=childCriteriaConstructor(reportChartCriteria,criteria);
			}else{
				chartDateFormat = new SimpleDateFormat(df);
				Date chartDate = chartDateFormat.parse(chartEventValue);
				chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Long chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
				Long chartDayEnd = null;
				// Only these three formats set an end bound. Any other lineDateFormat or
				// areaDateFormat leaves chartDayEnd null.
				if( "dd MMM yyyy".equals(df) ){
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayEnd"));
				}else if( "MMM yyyy".equals(df) ){
					Calendar c = Calendar.getInstance();
					c.setTime(chartDate);
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
				}else if("yyyy".equals(df)){
					Calendar c = Calendar.getInstance();
					c.setTime(chartDate);
					c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
				}
				JSONObject fromCriteria = null;
				JSONObject toCriteria = null;

				// The range is built as GTE start and LT end, chained as children, then nested
				// under the chart criteria.
				fromCriteria = constructSearchCriteria(apiColumnName,chartDayStart,Operation.Conditions.GTE.getKey(),andOperator);
				toCriteria = constructSearchCriteria(apiColumnName,chartDayEnd,Operation.Conditions.LT.getKey(),andOperator);
				fromCriteria = childCriteriaConstructor(fromCriteria,toCriteria);
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria,fromCriteria);
			}

			tableName=null;
			dbColumnName = chartXGroupColumn.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), chartXGroupColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			chartEventValue =  chartColumnDetails.get(chartXGroupColumn.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName,tableName,dbColumnName,chartXGroupColumn.DISPLAY_NAME,columnAPInames,chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria,chartXGroupColumn,chartEventValue,apiColumnName,otherNegate);
		}

		// The chart criteria must stay the first search_criteria entry. The assets branch below
		// takes index 0 as the root.
		listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(reportChartCriteria);

		// Filter Conditions
		ArrayList criteriaDetails = reportDesigner.getCriteriaDetails();
		// The chart criteria is passed in so the filter conditions can be built relative to it.
		JSONObject searchCriteriaJSON = getSearchCriteria(criteriaDetails, moduleId, reportChartCriteria);
        if (searchCriteriaJSON != null){
			listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(searchCriteriaJSON);
		}

		//getting from and to date
		String dateFilterType = reportDesigner.getPreDateFilterType();
		if (dateFilterType != null) {
			JSONObject reportDateFilterSerachCriteria =null;
            JSONObject reportToDateFilterCriteria =null;

			ColumnData dateFilterColumnData = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(reportDesigner.getDateFilterColumn());
			String tableName=null;
			String dbColumnName = dateFilterColumnData.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), dateFilterColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			String dateFilterColumnApiName = getApiName(moduleName,tableName,dbColumnName,dateFilterColumnData.DISPLAY_NAME,columnAPInames);

			JSONArray dateFilterArray = new JSONArray();
			if (dateFilterType.equals("predefined")) {
				// The predefined type name is lower-cased with spaces turned to underscores, e.g.
				// "This Month" becomes "this_month", before looking up its range.
				String filter_type  = getInstance().getDateFilterTypeName(Integer.parseInt(reportDesigner.getDateFilterType())) ;
				filter_type = RegExUtils.replaceAll(filter_type.toLowerCase()," ", "_");
				ArrayList ht       = getInstance().getFromToDate(filter_type);
				// getFromToDate returns the from and to values as the first two entries, parsed
				// here as epoch longs.
				dateFilterArray.put(Long.parseLong(ht.get(0).toString()));
				dateFilterArray.put(Long.parseLong(ht.get(1).toString()));
				reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,dateFilterArray, Operation.Conditions.BETWEEN.getKey(),andOperator);
			} else {
				String fromDateValue = reportDesigner.getPreFromDate();
				String toDateValue = reportDesigner.getPreToDate();
				boolean isFromDateSet = false;
				// A from date alone gives GTE and a to date alone gives LTE at the end of that
				// day. When both are present a BETWEEN replaces the GTE.
				if (fromDateValue!=null && !fromDateValue.isEmpty()) {
					reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,new Long(getDateLongValue(fromDateValue)),Operation.Conditions.GTE.getKey(),andOperator);
					isFromDateSet = true;
				}
				if (toDateValue!=null && !toDateValue.isEmpty()) {
					dateFilterArray.put( new Long(getDateLongValue(fromDateValue)));
					dateFilterArray.put( new Long(getDateLongValue(toDateValue,"DayEnd")));
					if(isFromDateSet) {
						reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,dateFilterArray, Operation.Conditions.BETWEEN.getKey(),andOperator);
					} else {
						reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,new Long(getDateLongValue(toDateValue,"DayEnd")),Operation.Conditions.LTE.getKey(),andOperator);
					}
				}
			}
			listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(reportDateFilterSerachCriteria);
		}
		// For modules other than assets, the module criteria, when present, is appended as another
		// sibling entry.
		if(!moduleName.equals("assets")){
			JSONObject criteria = getModuleCriteriaDetails(getModuleName(moduleId));
			if (criteria !=null) {
				listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(criteria);
			}
		} else{
			// For assets the list is collapsed into one object. The chart criteria at index 0
			// becomes the root, and every later entry is moved under its children. For example,
			// [chart, filter, dateFilter] becomes chart with children [..., filter, dateFilter].
			// Index 0 always exists because the chart criteria is added before any other entry.
			JSONArray searchArray = listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria);
            JSONObject result = searchArray.getJSONObject(0);
            searchArray.remove(0);
            if (!searchArray.isEmpty()) {
                if(result.has(children)){
                   result.getJSONArray(children).putAll(searchArray);
                } else{
                    result.put(children,searchArray);
                }
            }
            // Here search_criteria is replaced by a single object instead of an array, so
            // consumers must accept both shapes depending on the module.
            listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).put(search_criteria, result);
		}

		listInfo.put("title", reportDesigner.getReportName()); // Report Name

		return listInfo;

	}

}
