package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportUtil {
	
	/**
	 * Adds the select and group-by columns for one report dimension and returns the same query
	 * object. The name is grouped together with the id, so two entries sharing a name stay
	 * separate rows. An unknown identifier adds no columns and sets an empty group-by list.
	 */
	private SelectQueryImpl getGroupByClause(SelectQueryImpl sqlImpl, String identifier) throws Exception {
		List list = new ArrayList(3);
		if(identifier.equals("Technician")) {
			sqlImpl.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
			sqlImpl.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
			list.add(Column.getColumn("AaaUser","FIRST_NAME"));
			list.add(Column.getColumn("AaaUser","USER_ID"));
		}
		else if(identifier.equals("Category")) {
			sqlImpl.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYID"));
			sqlImpl.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYNAME"));
			list.add(Column.getColumn("CategoryDefinition","CATEGORYNAME"));
			list.add(Column.getColumn("CategoryDefinition","CATEGORYID"));
		}
		else if(identifier.equals("Priority")) {
			sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition","PRIORITYID"));
			sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition","PRIORITYNAME"));
			list.add(Column.getColumn("PriorityDefinition","PRIORITYNAME"));
			list.add(Column.getColumn("PriorityDefinition","PRIORITYID"));
		}
		else if(identifier.equals("Level")) {
			sqlImpl.addSelectColumn(Column.getColumn("LevelDefinition","LEVELID"));
			sqlImpl.addSelectColumn(Column.getColumn("LevelDefinition","LEVELNAME"));
			list.add(Column.getColumn("LevelDefinition","LEVELNAME"));
			list.add(Column.getColumn("LevelDefinition","LEVELID"));
		}
		else if(identifier.equals("Status")) {
			sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition","STATUSID"));
			sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition","STATUSNAME"));
			list.add(Column.getColumn("StatusDefinition","STATUSNAME"));
			list.add(Column.getColumn("StatusDefinition","STATUSID"));
		}
		else if(identifier.equals("Mode")) {
			sqlImpl.addSelectColumn(Column.getColumn("ModeDefinition","MODEID"));
			sqlImpl.addSelectColumn(Column.getColumn("ModeDefinition","MODENAME"));
			list.add(Column.getColumn("ModeDefinition","MODENAME"));
			list.add(Column.getColumn("ModeDefinition","MODEID"));
		}
        else if(identifier.equals("Impact")) {
			sqlImpl.addSelectColumn(Column.getColumn("ImpactDefinition","IMPACTID"));
			sqlImpl.addSelectColumn(Column.getColumn("ImpactDefinition","NAME"));
            list.add(Column.getColumn("ImpactDefinition","NAME"));
			list.add(Column.getColumn("ImpactDefinition","IMPACTID"));
        }
        else if(identifier.equals("Urgency")) {
			sqlImpl.addSelectColumn(Column.getColumn("UrgencyDefinition","URGENCYID"));
			sqlImpl.addSelectColumn(Column.getColumn("UrgencyDefinition","NAME"));
            list.add(Column.getColumn("UrgencyDefinition","NAME"));
			list.add(Column.getColumn("UrgencyDefinition","URGENCYID"));
        }
		else if(identifier.equals("Type")) {
			sqlImpl.addSelectColumn(Column.getColumn("RequestTypeDefinition","REQUESTTYPEID"));
			sqlImpl.addSelectColumn(Column.getColumn("RequestTypeDefinition","NAME"));
			list.add(Column.getColumn("RequestTypeDefinition","NAME"));
			list.add(Column.getColumn("RequestTypeDefinition","REQUESTTYPEID"));
		}
		else if(identifier.equals("SLA")) {
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates","ISOVERDUE"));
			list.add(Column.getColumn("WorkOrderStates","ISOVERDUE"));
		}
		else if(identifier.equals("Site")) {
			// Site is grouped on the work order's own SITEID too, so requests with no site still
			// form their own group.
			sqlImpl.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
			sqlImpl.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrder","SITEID"));
			sqlImpl.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
			list.add(Column.getColumn("WorkOrder","SITEID"));
            list.add(Column.getColumn("SiteDefinition","SITEID"));
			list.add(Column.getColumn("SDOrganization","NAME"));
			list.add(Column.getColumn("SDOrganization","ORG_ID"));            
		}
		else if(identifier.equals("Stat")) {
			sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition","ISPENDING"));
			list.add(Column.getColumn("StatusDefinition","ISPENDING"));
		}
		GroupByClause gbc = new GroupByClause(list);
		sqlImpl.setGroupByClause(gbc);

		Range range = new Range(1,0);
		sqlImpl.setRange(range);
		return sqlImpl;
	}

	/**
	 * Turns a grouped count query into "label;id" -> count. A missing label becomes "Not
	 * Assigned", or "Not in any site" for Site.
	 */
	private LinkedHashMap getModifiedData(SelectQueryImpl sqlImpl, String identifier) {
		CVTableModel cvTableModel = null;
		try{
		cvTableModel = getTableModel(sqlImpl);
		}catch(Exception e) {
			e.printStackTrace();
		}
		LinkedHashMap result = new LinkedHashMap();
		for(int i=0; i<cvTableModel.getRowCount(); i++) {
			LinkedHashMap hm = convertMap((HashMap)cvTableModel.getRow(i));
			
			String val = null;
			String val1 = null;
			Long val2 = new Long(0);
			Integer cnt = new Integer(0);
			
			if(identifier.equals("Technician")) {
				val1 = (String)hm.get(Column.getColumn("AaaUser","FIRST_NAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("AaaUser","USER_ID").toString());
				val = val1 + ";" + val2;
			}
			else if(identifier.equals("Level")) {
				val1 = (String)hm.get(Column.getColumn("LevelDefinition","LEVELNAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("LevelDefinition","LEVELID").toString());
				val = val1 + ";" + val2;
			}
			else if(identifier.equals("Category")) {
				val1 = (String)hm.get(Column.getColumn("CategoryDefinition","CATEGORYNAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("CategoryDefinition","CATEGORYID").toString());
				val = val1 + ";" + val2;
			}
			else if(identifier.equals("Priority")) {
				val1 = (String)hm.get(Column.getColumn("PriorityDefinition","PRIORITYNAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("PriorityDefinition","PRIORITYID").toString());
				val = val1 + ";" + val2;
			}
			else if(identifier.equals("Status")) {
				val1 = (String)hm.get(Column.getColumn("StatusDefinition","STATUSNAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("StatusDefinition","STATUSID").toString());				
				val = val1 + ";" + val2;
			}
			else if(identifier.equals("Mode")) {
				val1 = (String)hm.get(Column.getColumn("ModeDefinition","MODENAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("ModeDefinition","MODEID").toString());				
				val = val1 + ";" + val2;
			}
			else if(identifier.equals("Site")) {
				val1 = (String)hm.get(Column.getColumn("SDOrganization","NAME").toString()); 
				if(val1 == null) {
					val1 = "Not in any site";
				}
				val2 = (Long)hm.get(Column.getColumn("SDOrganization","ORG_ID").toString());				
				val = val1 + ";" + val2;
			}
            else if(identifier.equals("Impact")) {
				val1 = (String)hm.get(Column.getColumn("ImpactDefinition","NAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("ImpactDefinition","IMPACTID").toString());				
				val =  val1 + ";" + val2;
			}
            else if(identifier.equals("Urgency")) {
				val1 = (String)hm.get(Column.getColumn("UrgencyDefinition","NAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("UrgencyDefinition","URGENCYID").toString());				
				val =  val1 + ";" + val2;
			}
			else if(identifier.equals("Type")) {
				val1 = (String)hm.get(Column.getColumn("RequestTypeDefinition","NAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("RequestTypeDefinition","REQUESTTYPEID").toString());				
				val =  val1 + ";" + val2;
			}
			else if(identifier.equals("SLA")) {
				Boolean val4 = (Boolean)hm.get(Column.getColumn("WorkOrderStates","ISOVERDUE").toString());				
				if(val4 == false) {
					val1 = "Not Violated";
				}
				else val1 =  "Violated";
				// The key is "Violated;true" or "Not Violated;false". Its boolean half is the form
				// the SLA filter in getTicketDetails parses.
				val = val1 + ";" + val4;
			}
			else if(identifier.equals("Stat")) {
				Boolean val4 = (Boolean)hm.get(Column.getColumn("StatusDefinition","ISPENDING").toString());	
				if(val4 == false) {
					val1 = "Completed";
				}
				else val1 =  "Pending";
				val = val1 + ";" + val4;
			}
			
			// The caller's query must select this aggregate under exactly this name, or every
			// count is null.
			cnt = (Integer)hm.get("COUNT(WorkOrder.WORKORDERID)");

			// Rows whose label and id render to the same key overwrite each other, so only the
			// last count survives. LinkedHashMap keeps the first-seen row order. An unrecognised
			// identifier leaves val null, so every row lands under the null key.
			result.put(val,cnt);
		}

		return result;
	}
	
	/**
	 * Builds and runs a ticket list for the filter keys in lhm. Keys it does not recognise are
	 * ignored. The result is limited to parent work orders.
	 */
	public ArrayList getTicketDetails(LinkedHashMap lhm) throws Exception{
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Criteria crit = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),Boolean.TRUE,0);
		Set keyVal = lhm.keySet();
		
		Iterator iter = keyVal.iterator();
		String key = null;
		String value = null;
		Object obj = null;
		Object nullObj = null;
		ArrayList resultList = new ArrayList();
		Criteria criter = null;
		Criteria siteCrit = null;
		String[] crit3 = null;
		Column dtCol = null;
		while(iter.hasNext()) {
			obj = iter.next();
			key = obj.toString();
			// Each value is read through toString(), so a null value in the filter map throws here
			// before any query runs. Keys are unique, so each filter applies at most once.
			value = lhm.get(obj).toString(); 

			// dateCrit is "<dateColumn>;<filterTypeId>" or "<dateColumn>;<from yyyy/MM/dd>;<to yyyy/MM/dd>"
			if(key.equals("dateCrit")) {
				Map map = new LinkedHashMap();
				crit3 = value.split(";");
				// A column code of "-1" skips the date filter entirely.
				if(!crit3[0].equals("-1")) {
					try{
						if(crit3.length == 2){
						String filter_type = getDateFilterTypeName(Integer.parseInt(crit3[1]));
						// The filter name becomes the key form DateTime expects, e.g. "This Month"
						// -> "this_month".
						filter_type = filter_type.toLowerCase().replaceAll(" ","_");
						Hashtable ht = DateTime.determine_From_To_Times(filter_type);
						map.put("fromdate",ht.get("date1"));
						map.put("todate",ht.get("date2"));
						}
						else if(crit3.length == 3){
							// A custom range covers whole days, from 00:00:00 on the start day to
							// 23:59:59 on the end day.
							String dateStr_1 = crit3[1]+ " 00:00:00";
                        	String dateStr_2 = crit3[2]+ " 23:59:59";
                        	Long dat_1 = new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss"));
                        	Long dat_2 = new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss"));
							
							map.put("fromdate",new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss")));
							map.put("todate",new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss")));
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					if(crit3[0].equals("2")) 
						dtCol = Column.getColumn("WorkOrder","RESPONDEDTIME");
					else if(crit3[0].equals("1")) {
						dtCol = Column.getColumn("WorkOrder","CREATEDTIME");
					}
					else if(crit3[0].equals("3")) 
						dtCol = Column.getColumn("WorkOrder","DUEBYTIME");
					else if(crit3[0].equals("4")) 
						dtCol = Column.getColumn("WorkOrder","COMPLETEDTIME");
					else if(crit3[0].equals("5")) {
						dtCol = Column.getColumn("WorkOrder","RESOLVEDTIME");
					}	               				

					// Both bounds use the same column, chosen by the code in crit3[0]: 1 created,
					// 2 responded, 3 due by, 4 completed, 5 resolved.
					criter = new Criteria(dtCol,(Long)map.get("fromdate"),4);
					criter = criter.and(new Criteria(dtCol, (Long)map.get("todate"),6));
					crit = crit.and(criter);
				}
			}
			
			if(key.equals("TECH")) {
				// The literal text "null" asks for rows where the column is empty. A null id
				// joined into a "name;id" key by getModifiedData prints as this same text, e.g.
				// "Not Assigned;null".
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("LVL")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("CAT")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),nullObj,0);	
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("PRIO")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("STAT")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("MODE")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrder","MODEID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrder","MODEID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
            if(key.equals("IMP")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("URG")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("TYPE")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("SLA")) {
				// Boolean.valueOf yields true only for "true" in any case; any other text filters
				// on false.
				criter = new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),Boolean.valueOf(value),0);
				crit = crit.and(criter);
			}
			if(key.equals("SITE")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrder","SITEID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrder","SITEID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
		}	
		sqlImpl.setCriteria(crit);
		
		Join join1 = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
		sqlImpl.addJoin(join1);

		Join join2 = new Join("WorkOrderStates","PriorityDefinition",new String[] {"PRIORITYID"},new String[] {"PRIORITYID"},1);
		sqlImpl.addJoin(join2);

		Join join3 = new Join("WorkOrderStates","StatusDefinition",new String[] {"STATUSID"},new String[] {"STATUSID"},1);
		sqlImpl.addJoin(join3);

		Join join4 = new Join("WorkOrderStates","WorkOrder_Queue",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
		sqlImpl.addJoin(join4);
		
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder","TITLE"));
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
		sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition","PRIORITYID"));
		sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition","PRIORITYNAME"));
		sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition","STATUSID"));
		sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition","STATUSNAME"));
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder","IS_CATALOG_TEMPLATE"));
		
		// The bridge is loaded by class name at run time. If it is missing, the exception escapes
		// this method because it is outside the try below.
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		siteCrit = sdpBridge.getRestrictionRoleCriteria("WorkOrder","WorkOrderStates","WorkOrder_Queue");
		// Role restriction is ANDed after all caller filters, so it narrows the result whatever
		// the map holds. It names WorkOrder_Queue, which is why join4 must stay.
		crit=crit.and(siteCrit);
			
		// This replaces the criteria set after the loop, which lacked the restriction.
		sqlImpl.setCriteria(crit);
		sqlImpl.setRange(new Range(1,0));
		CVTableModel cvTableModel = null;
		Long woID = null;
		String title = null;
		String priority =null;
		String status = null;
		Boolean isServiceReq=null;
		// Query or row errors are printed and whatever rows were collected so far are returned,
		// possibly none.
		try{
			cvTableModel = getTableModel(sqlImpl);
			for(int j=0;j<cvTableModel.getRowCount(); j++){
				LinkedHashMap hm = convertMap((HashMap)cvTableModel.getRow(j));
				// Each row is one map with keys WORKORDERID, TITLE, PRIORITY, STATUS and
				// ISSERVICEREQ.
				LinkedHashMap tktDtls = new LinkedHashMap();
				woID = (Long)hm.get("WorkOrder.WORKORDERID");
				title = (String)hm.get(Column.getColumn("WorkOrder","TITLE").toString());
				priority = (String)hm.get(Column.getColumn("PriorityDefinition","PRIORITYNAME").toString());
				status = (String)hm.get(Column.getColumn("StatusDefinition","STATUSNAME").toString());
				isServiceReq = (Boolean)hm.get("WorkOrder.IS_CATALOG_TEMPLATE");
				
				tktDtls.put("WORKORDERID",woID);
				tktDtls.put("TITLE",title);
				tktDtls.put("PRIORITY",priority);
				tktDtls.put("STATUS",status);
				tktDtls.put("ISSERVICEREQ",isServiceReq);
				resultList.add(tktDtls);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}
	
	/**
	 * "MB" is removed anywhere in the text before parsing, e.g. "512 MB" -> 512 * 1024 * 1024 =
	 * 536870912. Non-numeric input throws NumberFormatException. Inputs above 8796093022207
	 * overflow long without error.
	 */
	public Long convertMBToBytes(String memoryValue) throws Exception {
		String tmp = memoryValue.replaceAll("MB","").trim();
		
		Long mb = new Long(tmp);
		long megabyte = mb.longValue();
		return new Long(megabyte * 1024 * 1024);
	}
	
	/**
	 * Expects "hours:minutes", e.g. "2:30" -> 150 minutes -> 9000000 ms. Text without a colon
	 * throws ArrayIndexOutOfBoundsException, and parts after the second are ignored. Minutes are
	 * not range-checked, so "0:90" gives 5400000.
	 */
	public Long convertToMS(String hourminutes) throws Exception {
		String[] hhmm = hourminutes.split(":");
        long hours = new Long(hhmm[0].trim()).longValue();
        long minutes = new Long(hhmm[1].trim()).longValue();
        minutes = minutes + (hours * 60);
        return new Long(minutes * 60000);
    }
}
