package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Report helpers: named date ranges in the user's time zone, and column metadata with localized
 * display names.
 */
public class ReportUtil {
	
	private String ellipsis = "...";

	/**
	 * Returns the start and end time in milliseconds of the named period, in the user's time zone.
	 * Unknown periods give 0 for both.
	 */
	public ArrayList getFromToDate(String period) throws Exception{
		// A null period gives null, not a list.
		if(period==null){
			return null;
		}
		ArrayList htab=new ArrayList(2);
		long date1_inLong=0,date2_inLong=0;
		Long userId=ServiceDeskUtil.getInstance().getUserId();
		
		if(period.equals("today")){

			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal1.set(Calendar.MILLISECOND,0);

			cal1.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),0,0,0);
			date1_inLong=cal1.getTime().getTime();

			cal1.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),23,59,59);
			cal1.set(Calendar.MILLISECOND,999);
			date2_inLong=cal1.getTime().getTime();

		}
		else if(period.equals("yesterday")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			// Day 1 gives day 0 here; the calendar's lenient default turns it into the last day of
			// the previous month, e.g. March 1 gives February 28 or 29.
			int date=cal1.get(Calendar.DAY_OF_MONTH)-1;


			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			// The fields are read back from cal2 after normalizing, so the end falls on the same
			// day as the start even across a month or year boundary.
			cal2.set(cal2.get(Calendar.YEAR),cal2.get(Calendar.MONTH),cal2.get(Calendar.DATE),23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();
		}
		else if(period.equals("this_week")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			// weekStartDay must be numeric. Adding 1 maps it onto Calendar.DAY_OF_WEEK, where
			// SUNDAY is 1, so "0" gives Sunday and "1" gives Monday.
			int x = new Integer(weekStartDay).intValue();
			// The first day of the week is set before DAY_OF_WEEK, so the day resolves inside the
			// week that starts on it and is on or before today.
			cal.setFirstDayOfWeek(x+1);
			cal.set(Calendar.DAY_OF_WEEK,x+1);
			cal.set(Calendar.HOUR_OF_DAY,0);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			date1_inLong = cal.getTimeInMillis();
			// Six days after the start is the last day of the same week.
			cal.add(Calendar.DAY_OF_WEEK,6);
			cal.set(Calendar.HOUR_OF_DAY,23);
			cal.set(Calendar.MINUTE,59);
			cal.set(Calendar.SECOND,59);
			cal.set(Calendar.MILLISECOND,999);
			date2_inLong = cal.getTimeInMillis();
		}
		else if(period.equals("last_week")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			int x = new Integer(weekStartDay).intValue();
			cal.setFirstDayOfWeek(x+1);
			cal.set(Calendar.DAY_OF_WEEK,x+1);
			cal.set(Calendar.HOUR_OF_DAY,0);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			// The shift happens after aligning to the week start, so the range is exactly one
			// whole week earlier.
			cal.add(Calendar.WEEK_OF_YEAR,-1);
			date1_inLong = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_WEEK,6);
			cal.set(Calendar.HOUR_OF_DAY,23);
			cal.set(Calendar.MINUTE,59);
			cal.set(Calendar.SECOND,59);
			cal.set(Calendar.MILLISECOND,999);
			date2_inLong = cal.getTimeInMillis();
		}
		else if(period.equals("next_week")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			int x = new Integer(weekStartDay).intValue();
			cal.setFirstDayOfWeek(x+1);
			cal.set(Calendar.DAY_OF_WEEK,x+1);
			cal.set(Calendar.HOUR_OF_DAY,0);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			cal.add(Calendar.WEEK_OF_YEAR,1);
			date1_inLong = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_WEEK,6);
			cal.set(Calendar.HOUR_OF_DAY,23);
			cal.set(Calendar.MINUTE,59);
			cal.set(Calendar.SECOND,59);
			cal.set(Calendar.MILLISECOND,999);
			date2_inLong = cal.getTimeInMillis();
		}
		else if(period.equals("this_month") || period.equals("current_month")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal.get(Calendar.MONTH);
			int year=cal.get(Calendar.YEAR);

			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,month,1,0,0,0);
			date1_inLong=cal_firstDay.getTime().getTime();

			// getActualMaximum gives 28 to 31 for the resolved month, so the end is that month's
			// last day.
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DAY_OF_MONTH),23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();
		}
		else if(period.equals("last_month")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal.get(Calendar.MONTH);
			int year=cal.get(Calendar.YEAR);

			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,month,1,0,0,0);
			// The month shifts while the day is 1, so no day overflows, e.g. from March 31 the
			// result is February 1, not March 3.
			cal_firstDay.add( Calendar.MONTH, -1 );
			date1_inLong=cal_firstDay.getTime().getTime();

			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DAY_OF_MONTH),23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();
		}
		else if(period.equals("next_month")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal.get(Calendar.MONTH);
			int year=cal.get(Calendar.YEAR);

			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,month,1,0,0,0);
			cal_firstDay.add( Calendar.MONTH, 1 );
			date1_inLong=cal_firstDay.getTime().getTime();

			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DAY_OF_MONTH),23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();
		}
		else if(period.equals("current_quater")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal.get(Calendar.MONTH);
			int year=cal.get(Calendar.YEAR);

			// Zero-based months: August (7) gives quarter 2, start month 6 (July) and end month 8
			// (September).
			int quater=month/3;
			int start_month=quater*3;

			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,start_month,1,0,0,0);
			date1_inLong=cal_firstDay.getTime().getTime();

			// The day is set to 1 before asking for the month length, so the end month is
			// start_month+2 without day overflow.
			cal_firstDay.set(year,start_month+2,1,0,0,0);
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DAY_OF_MONTH),23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();

		}
		else if(period.equals("last_quater")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal.get(Calendar.MONTH);
			int year=cal.get(Calendar.YEAR);

			int quater=month/3;
			// January to March roll back to October to December (start month 9) of the previous
			// year.
			if(quater==0){
				year=year-1;
				quater=3;
			}
			else{
				quater=quater-1;
			}
			int start_month=quater*3;

			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,start_month,1,0,0,0);
			date1_inLong=cal_firstDay.getTime().getTime();

			cal_firstDay.set(year,start_month+2,1,0,0,0);
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DAY_OF_MONTH),23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();
		}
		else if(period.equals("this_year")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= 0;
			int year=cal.get(Calendar.YEAR);

			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,month,1,0,0,0);
			date1_inLong=cal_firstDay.getTime().getTime();

			month=11;
			// December always has 31 days, so a fixed day is enough.
			cal_firstDay.set(year,month,31,23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();
		}
		else if(period.equals("last_year")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= 0;
			int year=cal.get(Calendar.YEAR);

			year--;
			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,month,1,0,0,0);
			date1_inLong=cal_firstDay.getTime().getTime();

			month=11;
			cal_firstDay.set(year,month,31,23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();
		}
		else if(period.equals("last_7_days")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			// The range is 7 whole days ending yesterday, and today is excluded. On the 10th it
			// runs from the 3rd 00:00:00.000 to the 9th 23:59:59.999. A negative day is normalized
			// into the previous month.
			int date=cal1.get(Calendar.DAY_OF_MONTH)-7;


			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DATE)-1,23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();

		}
		else if(period.equals("last_15_days")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			int date=cal1.get(Calendar.DAY_OF_MONTH)-15;


			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DATE)-1,23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();

		}
		else if(period.equals("last_30_days")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			int date=cal1.get(Calendar.DAY_OF_MONTH)-30;


			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DATE)-1,23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();

		}
		else if(period.equals("next_7_days")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			// Ranges ahead start tomorrow and include the Nth day after today, e.g. on the 10th,
			// next_7_days runs from the 11th to the 17th.
			int date=cal1.get(Calendar.DAY_OF_MONTH)+1;


			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DATE)+7,23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();
		}
		else if(period.equals("next_15_days")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			int date=cal1.get(Calendar.DAY_OF_MONTH)+1;


			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DATE)+15,23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();
		}
		else if(period.equals("next_30_days")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			int date=cal1.get(Calendar.DAY_OF_MONTH)+1;


			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DATE)+30,23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();
		}
		// Index 0 holds the start and index 1 the end, both as epoch milliseconds.
		htab.add(0,new Long(date1_inLong));
		htab.add(1,new Long(date2_inLong));
		return 	 htab;
	}

	/**
	 * Get the respective Column Associated Data
	 * @param moduleId - Module Id
	 * @param columnId  - Column Id
	 * @return ArrayList - Contains the Column data
	 */
	public ArrayList getColumnData(Long moduleId, Long columnId,Locale locale) throws Exception{
		ArrayList<String> list = null;

		// The module's display columns are searched first; the column table is queried directly
		// only when the id is not among them.
		DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);

		Row row = dObj.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));

		if(row==null){
			DataAccessUtil dataObject = DataAccessUtil.getInstance();
			dObj = dataObject.get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));
			row = dObj.getFirstRow("ReportColumnDetails");
		}
		DataObject dObject = getSubModules(moduleId, null);
		// The column's submodule is expected among the module's submodules, and its TABLE_NAME
		// names the table queried.
		String table = dObject.getRow("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"),row.get("SUBMODULE_ID"),QueryConstants.EQUAL)).get("TABLE_NAME").toString();
		String columnName = row.get("COLUMN_NAME").toString();
		if(table!=null && columnName != null){
			try{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table));
				sql.addSelectColumn(Column.getColumn(table, columnName, columnName).distinct());
				// The first primary-key column is selected as "id" next to the distinct value, but
				// only column 1 is read below.
				sql.addSelectColumn(Column.getColumn(table, (String)MetaDataUtil.getTableDefinitionByName(table).getPrimaryKey().getColumnList().get(0), "id"));
				sql.addSortColumn(new SortColumn(table, columnName, true));
				// Helpdesk criteria are added to the query before it is turned into SQL.
				MDHSettings.getInstance().updateHelpdeskCriteria(sql);
				list = SDQueryExecutor.execQuery(RelationalAPI.getInstance().getSelectSQL(sql), (SDQueryExecutor.SDDataSetTransformer<ArrayList<String>>) dbDataSet -> {
					ArrayList<String> columnData = new ArrayList<String>();
					while(dbDataSet.next()){
						// Null values are skipped, so the list holds only non-null values in
						// ascending order.
						String tmp = dbDataSet.getAsString(1);
						if(tmp!=null){
							columnData.add(tmp);
						}
					}
					return columnData;
				});
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return list ;
	}

	/**
	 * Returns the given criteria unchanged. In MSP or SCP mode it throws a no-privilege error when
	 * the module has no name.
	 */
	public Criteria getReportColumnScopingCriteria(Long moduleId,Criteria criteria) throws Exception{
		
		if(ServiceDeskUtil.isMSPOrSCP() && getModuleName(moduleId) == null){   
			throw new SDPAPIException("sdp.common.noprivilege" ,4002);
		}
		
		return criteria ; 
	}

	public HashMap getColumnDetails(Long moduleId,Locale locale) throws Exception
	{
		// LinkedHashMap keeps the rows in the order they were read.
		HashMap hash = new LinkedHashMap();
		DataObject dObject = getAllReportColumnDetails(moduleId);
		Iterator it = dObject.getRows("ReportColumnDetails",getReportColumnScopingCriteria(moduleId,null));
		ColumnData cd = null;
		Row userRow = null;
		SDResourceBundle bnd = new SDResourceBundle(locale);
		int bytesize = getColumnDisplayNameSize();

		while( it.hasNext() )
		{
			userRow = (Row) it.next();
			cd = new ColumnData();

			cd.COLUMN_ID = userRow.get("COLUMN_ID").toString();
			cd.SMID = userRow.get("SUBMODULE_ID").toString();
			cd.COLUMN_NAME = userRow.get("COLUMN_NAME").toString();
			cd.DISPLAY_NAME = userRow.get("DISPLAY_NAME").toString();
			try{
				// The stored name is used as a resource key first. When the lookup throws, the
				// name goes through modifyAdditionalField and has its double quotes and dollar
				// signs removed.
				cd.DISPLAY_NAME = bnd.getString(cd.DISPLAY_NAME);
			} 
			catch(Exception e){
				cd.DISPLAY_NAME = modifyAdditionalField(cd.DISPLAY_NAME);
				cd.DISPLAY_NAME = cd.DISPLAY_NAME.replaceAll("\"", "");
				cd.DISPLAY_NAME = cd.DISPLAY_NAME.replaceAll("\\$", "");
			}
			// Length is counted in bytes of the platform default charset. bytesize-3 leaves room
			// for the three-character ellipsis, e.g. a size of 20 keeps 17 bytes and adds "...".
			if(cd.DISPLAY_NAME.getBytes().length  > bytesize) {
				cd.DISPLAY_NAME = new String(cd.DISPLAY_NAME.getBytes(), 0, bytesize-3);
				cd.DISPLAY_NAME = cd.DISPLAY_NAME.concat(ellipsis);
			}
			cd.DISPLAY_STATUS = userRow.get("DISPLAY_STATUS").toString(); 
			cd.MAP2SUBMODULE = userRow.get("MAP2SUBMODULE").toString();
			cd.DATA_TYPE = getDataType((Long)userRow.get("DATA_TYPE"));			
			cd.URL = getLinkURL((Long)userRow.get("HREFID"));
			// Entries are keyed by COLUMN_ID as a Long, so a repeated id keeps only the last row.
			hash.put(new Long(cd.COLUMN_ID),cd);
		}
		return hash;
	}


	/**
	 * Returns the requested column rows with DISPLAY_NAME replaced by its localized text and
	 * sorted ascending on that text.
	 */
	public DataObject getColumnDetails(Object[] columnIds, Locale locale) throws Exception
	{

		DataAccessUtil dataObject = DataAccessUtil.getInstance();
		DataObject dObject = dataObject.get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnIds,QueryConstants.IN));

		Iterator it = dObject.getRows("ReportColumnDetails");
		String colId = null;
		String disp_name = null;
		SDResourceBundle bnd = new SDResourceBundle(locale);
		while( it.hasNext() )
		{
			Row userRow = (Row) it.next();
			colId = userRow.get("COLUMN_ID").toString();
			disp_name = userRow.get("DISPLAY_NAME").toString();

			try{
				disp_name = bnd.getString(disp_name);
			} 
			catch(Exception e){
				// Here the fallback skips the quote and dollar stripping done in the map version.
				disp_name = modifyAdditionalField(disp_name);
			}
			userRow.set("DISPLAY_NAME", disp_name);
			dObject.updateRow(userRow);
		}	

		// The sort runs after the names are localized, so the order follows the translated text.
		dObject.sortRows("ReportColumnDetails", new SortColumn[]{ new SortColumn(new Column("ReportColumnDetails", "DISPLAY_NAME"),Boolean.TRUE.booleanValue()) });
		return dObject;
	}


}
