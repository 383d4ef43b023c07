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
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportUtil {

	public String getActiveDBServer() throws Exception
	{
		// The database server name is cached under an empty table list and is looked up only on a
		// cache miss.
		String dbserver = (String)CacheManager.getCacheRepository().getFromCache("ACTIVEDBSERVER", new ArrayList(), true);
		if(dbserver == null)
		{
			dbserver = getActiveDBName();
			CacheManager.getCacheRepository().addToCache("ACTIVEDBSERVER", dbserver, new ArrayList());
		}
		return dbserver;
	}

	public String getActiveDBName() throws Exception
	{
		return ConnectionUtil.getActiveDBServer();
	}

	/**
	 * The class name comes from the first CustomReportSettings row. When there is no row or the
	 * column is null, "NA" is cached instead, so callers must check for "NA" rather than null.
	 */
	public String getRequestHandlerClass() throws Exception
	{
		List tableName = new ArrayList(1);
		tableName.add("CustomReportSettings");
		String handleClass = (String)CacheManager.getCacheRepository().getFromCache("REQUESTHANDLER", tableName, true);
		if(handleClass == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
			sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("CustomReportSettings"))
			{
				Row row = dObject.getFirstRow("CustomReportSettings");
				handleClass = (String)row.get("REQUESTHANDLERCLASS");
			}
			if(handleClass == null)
			{
				handleClass = "NA";
			}
			// Caching "NA" keeps a missing setting from triggering a fresh query on every call.
			CacheManager.getCacheRepository().addToCache("REQUESTHANDLER", handleClass, tableName);
		}
		return handleClass;
	}

	/**
	 * Returns Report_Modules rows with the given PARENT_ID, filtered further on the mapping's
	 * BASE_SMID and ordered by MODULE_ID ascending. Only MODULE_ID and MODULE_NAME are selected.
	 */
	public Iterator getModuleNamesBasedOnParentId(String parentid) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
		sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1));
		Criteria criteria = new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"), parentid, 0);
		Criteria criteria1 = new Criteria(Column.getColumn("ReportSubModule_Mapping", "BASE_SMID"), null, 1);
		Criteria crr = criteria.and(criteria1);
		sql.setCriteria(crr);
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
		sql.addSortColumn(new SortColumn("Report_Modules", "MODULE_ID", true));
		return DataAccessUtil.getInstance().get(sql).getRows("Report_Modules");
	}

	/**
	 * Same lookup and "NA" fallback as getRequestHandlerClass, read from REPORTUTILCLASS and
	 * cached under its own key.
	 */
	protected static String getReportUtilClass() throws Exception
	{
		List tableName = new ArrayList(1);
		tableName.add("CustomReportSettings");
		String handleClass = (String)CacheManager.getCacheRepository().getFromCache("REPORTUTIL", tableName, true);
		if(handleClass == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
			sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("CustomReportSettings"))
			{
				Row row = dObject.getFirstRow("CustomReportSettings");
				handleClass = (String)row.get("REPORTUTILCLASS");
			}
			if(handleClass == null)
			{
				handleClass = "NA";
			}
			CacheManager.getCacheRepository().addToCache("REPORTUTIL", handleClass, tableName);
		}
		return handleClass;
	}
	
	/**
	 * Each placeholder pair is replaced with the two values from getFromToDate: index 0 fills the
	 * from token and index 1 fills the to token. A range is computed only when the query holds one
	 * of its tokens.
	 */
	public String fillDate(String query) throws Exception
	{
		ArrayList ht = null;
		if(query.indexOf("<from_today>") >0 || query.contains("<to_today>"))
		{
			ht = getFromToDate("today");
			query = query.replaceAll("<from_today>",ht.get(0).toString());
			query = query.replaceAll("<to_today>",ht.get(1).toString());
		}
		if(query.indexOf("<from_thisweek>") >0 || query.contains("<to_thisweek>"))
		{
			ht = getFromToDate("this_week");
			query = query.replaceAll("<from_thisweek>",ht.get(0).toString());
			query = query.replaceAll("<to_thisweek>",ht.get(1).toString());
		}
		if(query.indexOf("<from_lastweek>") >0 || query.contains("<to_lastweek>"))
		{
			ht = getFromToDate("last_week");
			query = query.replaceAll("<from_lastweek>",ht.get(0).toString());
			query = query.replaceAll("<to_lastweek>",ht.get(1).toString());
		}
		if(query.indexOf("<from_thismonth>") >0 || query.contains("<to_thismonth>"))
		{
			ht = getFromToDate("this_month");
			query = query.replaceAll("<from_thismonth>",ht.get(0).toString());
			query = query.replaceAll("<to_thismonth>",ht.get(1).toString());
		}
		if(query.indexOf("<from_lastmonth>") >0 || query.contains("<to_lastmonth>"))
		{
			ht = getFromToDate("last_month");
			query = query.replaceAll("<from_lastmonth>",ht.get(0).toString());
			query = query.replaceAll("<to_lastmonth>",ht.get(1).toString());
		}
		if(query.indexOf("<from_thisquarter>") >0 || query.contains("<to_thisquarter>"))
		{
			// The range key is spelled "current_quater" and must match what getFromToDate expects.
			ht = getFromToDate("current_quater");
			query = query.replaceAll("<from_thisquarter>",ht.get(0).toString());
			query = query.replaceAll("<to_thisquarter>",ht.get(1).toString());
		}
		if(query.indexOf("<from_lastquarter>") >0 || query.contains("<to_lastquarter>"))
		{
			ht = getFromToDate("last_quater");
			query = query.replaceAll("<from_lastquarter>",ht.get(0).toString());
			query = query.replaceAll("<to_lastquarter>",ht.get(1).toString());
		}
		if(query.indexOf("<from_yesterday>") >0 || query.contains("<to_yesterday>"))
		{
			ht = getFromToDate("yesterday");
			query = query.replaceAll("<from_yesterday>",ht.get(0).toString());
			query = query.replaceAll("<to_yesterday>",ht.get(1).toString());
		}
		if(query.indexOf("<from_thisyear>") >0 || query.contains("<to_thisyear>"))
		{
			ht = getFromToDate("this_year");
			query = query.replaceAll("<from_thisyear>",ht.get(0).toString());
			query = query.replaceAll("<to_thisyear>",ht.get(1).toString());
		}
		if(query.indexOf("<from_lastyear>") >0 || query.contains("<to_lastyear>"))
		{
			ht = getFromToDate("last_year");
			query = query.replaceAll("<from_lastyear>",ht.get(0).toString());
			query = query.replaceAll("<to_lastyear>",ht.get(1).toString());
		}

		return query;
	}

	/**
	 * Each flag is stored under "<userId>_<flag>"; for example, userId 42 gives "42_canview". A
	 * null userId gives keys starting with "null_".
	 */
	public void setUserRole(Long userId, Boolean canView, Boolean canCreate, Boolean canModify, Boolean canDelete,
			Boolean showCustomSettings, Boolean showQueryReport, Boolean showManageFolder) throws Exception
	{
		getInstance().setUserReportProperties(userId + "_canview", canView);
		getInstance().setUserReportProperties(userId + "_cancreate", canCreate);
		getInstance().setUserReportProperties(userId + "_canmodify", canModify);
		getInstance().setUserReportProperties(userId + "_candelete", canDelete);
		getInstance().setUserReportProperties(userId + "_showcustomsettings", showCustomSettings);
		getInstance().setUserReportProperties(userId + "_showqueryreport", showQueryReport);
		getInstance().setUserReportProperties(userId + "_showmanagefolder", showManageFolder);
	}

	/**
	 * Same lookup and "NA" fallback as getRequestHandlerClass, but the read goes through
	 * ResourcesUtil instead of DataAccessUtil.
	 */
	public String getRequestSchedulerClass() throws Exception
	{
		List tableName = new ArrayList(1);
		tableName.add("CustomReportSettings");
		String handleClass = (String)CacheManager.getCacheRepository().getFromCache("REPORTSCHEDULER", tableName, true);
		if(handleClass == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("CustomReportSettings"));
			sql.addSelectColumn(new Column("CustomReportSettings", "*"));
			DataObject dObject = ResourcesUtil.getInstance().get(sql);
			if(dObject.containsTable("CustomReportSettings"))
			{
				Row row = dObject.getFirstRow("CustomReportSettings");
				handleClass = (String)row.get("REPORTSCHEDULERCLASS");
			}
			if(handleClass == null)
			{
				handleClass = "NA";
			}
			CacheManager.getCacheRepository().addToCache("REPORTSCHEDULER", handleClass, tableName);
		}
		return handleClass;
	}

	 /**
	  * Keys are re-stored as their toString() form in HashMap iteration order; two keys with the
	  * same text collapse into one entry, and the later one wins.
	  */
	 private LinkedHashMap convertMap(HashMap map) {
		Set set = map.keySet();
		Iterator itr = set.iterator();
		LinkedHashMap mapToReturn = new LinkedHashMap();
		while(itr.hasNext()) {
			Object obj = itr.next();
			String key = obj.toString();
			mapToReturn.put(key, map.get(obj));
		}
		return mapToReturn;
	}
	
	/**
	 * Builds the drill-down data over parent work orders only. Any exception, including a
	 * malformed filter, is printed and an empty map is returned.
	 */
	public LinkedHashMap getData4DrillDownRpt(String identifier,String filter) 
	{
		LinkedHashMap mapToBeReturned = new LinkedHashMap();
		try {
			SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
			Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),Boolean.TRUE,0);
			// Criteria are set before the joins are added, but several filters refer to
			// WorkOrderStates columns, which the query reaches only through the WorkOrderStates
			// join added next.
			sqlImpl = getCriteriaforSelectQuery(sqlImpl,crit,filter);
			sqlImpl = getSelectQueryJoin(sqlImpl);
			sqlImpl = getSelectandSortColumn(sqlImpl);
			sqlImpl = getGroupByClause(sqlImpl, identifier);
			
			mapToBeReturned = getModifiedData(sqlImpl, identifier);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return mapToBeReturned;
	}

	// filter holds '&'-separated pairs written as key=value or key@value
	private SelectQueryImpl getCriteriaforSelectQuery(SelectQueryImpl sqlImpl, Criteria crit, String filter) throws Exception{
		String crit1[] = null;
		String crit2[] = null;
		String []crit3 = null;
		Object nullObj = null;
		Column dtCol = null;
		Criteria criter = null;
		if(filter != null) {
			crit1 = filter.split("&");
			// Each pair is split on '=' first and on '@' only when '=' gives a single part. For
			// example, "TECH=5&STAT@2" yields TECH→5 and STAT→2. Keys that match no branch below
			// are ignored.
			for(int k = 0; k< crit1.length; k++) {
				crit2 = crit1[k].split("=");
				if(crit2.length <= 1) {
					crit2 = crit1[k].split("@");
				}
				if(crit2[0].equals("dateCrit")) {
					Map map = new LinkedHashMap();
					// The value is "<code>;<from>;<to>" with dates as yyyy/MM/dd. Code -1 adds no
					// date filter; codes 1 to 5 pick created, responded, due-by, completed or
					// resolved time.
					crit3 = crit2[1].split(";");
					if(!crit3[0].equals("-1")) {
						try {
							// Only a three-part value fills fromdate and todate. The from day
							// starts at 00:00:00 and the to day ends at 23:59:59, so both end days
							// fall inside the range.
							if(crit3.length == 3 ) {
								String dateStr_1 = crit3[1] + " "+"00:00:00";
								String dateStr_2 = crit3[2] + " "+"23:59:59";
								Long fromdateMills = new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss"));
								Long todateMills = new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss"));
								map.put("fromdate", new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss")));
								map.put("todate", new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss")));
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
						if(crit3[0].equals("2")) {
							dtCol = Column.getColumn("WorkOrder","RESPONDEDTIME");
						}
						else if(crit3[0].equals("1")) {
							dtCol = Column.getColumn("WorkOrder","CREATEDTIME");
						}
						else if(crit3[0].equals("3")) {
							dtCol = Column.getColumn("WorkOrder","DUEBYTIME");
						}
						else if(crit3[0].equals("4")) {
							dtCol = Column.getColumn("WorkOrder","COMPLETEDTIME");
						}
						else if(crit3[0].equals("5")) {
							dtCol = Column.getColumn("WorkOrder","RESOLVEDTIME");
						}
						// With any other code count, map holds no dates and both bounds are built
						// from null values.
						criter = new Criteria(dtCol, (Long)map.get("fromdate"), 4);
						criter = criter.and(new Criteria(dtCol, (Long)map.get("todate"), 6));						
						crit = crit.and(criter);
					}
				}
				if(crit2[0].equals("TECH")) {
					// The literal text "null" filters on a null column value. Any other value must
					// parse as a number, or NumberFormatException ends the whole filter build.
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),nullObj,0);
					}
					else {
						criter = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("LVL")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),nullObj,0);
					}
					else {
						criter = new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("CAT")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),nullObj,0);
					}
					else {					
						criter = new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("PRIO")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),nullObj,0);
					}
					else {
						criter = new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),(new Long(crit2[1])),0);
					}			
					crit = crit.and(criter);
				}
				if(crit2[0].equals("STAT")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),nullObj,0);
					}
					else {
						// STATUSID is compared as an Integer, while the other ids here are
						// compared as Long.
						criter = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),(new Integer(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("MODE")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrder","MODEID"),nullObj,0);
					}
					else {					
						criter = new Criteria(Column.getColumn("WorkOrder","MODEID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("IMP")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),nullObj,0);
					}
					else {					
						criter = new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("URG")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),nullObj,0);
					}
					else {					
						criter = new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("TYPE")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),nullObj,0);
					}
					else {					
						criter = new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("SLA")) {
					// Boolean.valueOf gives true only for "true" in any case; every other value
					// filters on false.
					criter = new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),(Boolean.valueOf(crit2[1])),0);
					crit = crit.and(criter);
				}
				if(crit2[0].equals("SITE")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrder","SITEID"),nullObj,0);
					}
					else {					
						criter = new Criteria(Column.getColumn("WorkOrder","SITEID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}

				
			}
		}
		// All filters are ANDed onto the ISPARENT criteria passed in, so every filter narrows the
		// result.
		sqlImpl.setCriteria(crit);
		// When access is restricted, the site criteria is added after setCriteria, while the query
		// already carries the filters.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			CustomReportDesigner custReportDes = new CustomReportDesigner();				
			custReportDes.addSiteCriteria(sqlImpl,null,ServiceDeskUtil.getInstance().getUserId(), "WorkOrder", "WorkOrder",false);
		}
		return sqlImpl;
	}

	private SelectQueryImpl getSelectQueryJoin(SelectQueryImpl sqlImpl) {
		
		// Order matters. A table must be joined before a later join can start from it:
		// WorkOrderStates before SDUser, SDUser before AaaUser, and SiteDefinition before
		// SDOrganization.
		Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sqlImpl.addJoin(join1);		
		Join join2 = new Join("WorkOrderStates", "SDUser", new String[]{"OWNERID"}, new String[]{"USERID"}, 1);
		sqlImpl.addJoin(join2);		
		Join join3 = new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1);
		sqlImpl.addJoin(join3);
		Join join4 = new Join("WorkOrderStates", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 1);
		sqlImpl.addJoin(join4);
		Join join5 = new Join("WorkOrderStates", "PriorityDefinition", new String[]{"PRIORITYID"}, new String[]{"PRIORITYID"}, 1);
		sqlImpl.addJoin(join5);
		Join join6 = new Join("WorkOrderStates", "LevelDefinition", new String[]{"LEVELID"}, new String[]{"LEVELID"}, 1);
		sqlImpl.addJoin(join6);
		Join join7 = new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
		sqlImpl.addJoin(join7);
		Join join8 = new Join("WorkOrder", "ModeDefinition", new String[]{"MODEID"}, new String[]{"MODEID"}, 1);
		sqlImpl.addJoin(join8);
		Join join9 = new Join("WorkOrderStates", "ImpactDefinition", new String[]{"IMPACTID"}, new String[]{"IMPACTID"}, 1);
		sqlImpl.addJoin(join9);
		Join join10 = new Join("WorkOrderStates", "UrgencyDefinition", new String[]{"URGENCYID"}, new String[]{"URGENCYID"}, 1);
		sqlImpl.addJoin(join10);
		Join join11 = new Join("WorkOrderStates", "RequestTypeDefinition", new String[]{"REQUESTTYPEID"}, new String[]{"REQUESTTYPEID"}, 1);
		sqlImpl.addJoin(join11);
		Join join12 = new Join("WorkOrder", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, 1);
		sqlImpl.addJoin(join12);		
		// SDOrganization is matched by ORG_ID against the site's SITEID.
		Join join13 = new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 1);
		sqlImpl.addJoin(join13);
		return sqlImpl;
	}

	private SelectQueryImpl getSelectandSortColumn(SelectQueryImpl sqlImpl){
		
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID").count());
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID").count());
		// A third count of WORKORDERID is aliased TEMP, and the result is sorted by it in
		// descending order.
		Column woCnt = Column.getColumn("WorkOrder", "WORKORDERID").count();
		woCnt.setTableAlias("TEMP");
		Column count = woCnt;
		sqlImpl.addSelectColumn(count);
		SortColumn sc = new SortColumn(count, false);
		sqlImpl.addSortColumn(sc);
		return sqlImpl;
	}
	
}
