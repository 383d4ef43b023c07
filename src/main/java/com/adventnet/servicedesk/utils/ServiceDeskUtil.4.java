package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for user-defined field (UDF) metadata and values. Most methods share the positional
 * Vector layout built by getUserDefinedFields, so indices must stay in step across them.
 */
public class ServiceDeskUtil {

	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
	/**
	 * Records that a notification was sent for a request. Failures are only logged, never
	 * rethrown, so callers cannot tell whether the row was stored.
	 */
	public void populateNotifyPR(Long notificationID,Long prID)throws ServiceDeskException{
		try{
			DataObject nwDO=ResourcesUtil.getInstance().constructDataObject();
			Row nwRow= new Row("Notify_PR");
			nwRow.set("NOTIFICATIONID",notificationID);
			nwRow.set("REQUESTID",prID);
			nwDO.addRow(nwRow);
			ResourcesUtil.getInstance().add(nwDO);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Problem occured while trying to populate table Notify_PR, for the sent notification. : "+e);
		}
	}
	/**
	 * Returns every column of the rows in tableName whose UDF link column equals id.
	 */
	public DataObject getUDFValues(String tableName, Long id) throws Exception{
		String columnName = getUDFColumnName(tableName);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, "*"));
		Criteria criteria= new Criteria(Column.getColumn(tableName, columnName), id, 0);
		sql.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Returns the field metadata with slot 6 holding the values stored for woID in place of the
	 * defaults. woID must be a numeric string, since Long.parseLong throws before any null check.
	 */
	public Vector getUDFWithValues(String tableName, String woID) throws Exception {
		Vector v = getUserDefinedFields(tableName);
		if(v != null && v.size() > 0){
			String columnName = getUDFColumnName(tableName);
			List columns = new ArrayList();
			long woId = Long.parseLong(woID);
			Long workOrderID = new Long(woId);
			Column criteriaColumn = Column.getColumn(tableName, columnName);
			Criteria criteria = new Criteria(criteriaColumn, workOrderID, 0);
			SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			sq.setCriteria(criteria);
			DataObject ufdDO = DataAccessUtil.getInstance().get(sq);
			Map map = new HashMap();
			int length = 0;
			if(ufdDO.containsTable(tableName)){
				Iterator it = ufdDO.getRows(tableName);
				while(it.hasNext()){
					Row row = (Row)it.next();
					// columns and length keep the values from the last row read; with no matching
					// row length stays 0 and every default is left as is.
					columns = row.getColumns();
					length = columns.size();
					for (int j = 0; j < length; j++) {
						String colName = (String)columns.get(j);
						// Stored nulls become "" so they can overwrite a default.
						String colValue = row.get(colName) == null ? "" : String.valueOf(row.get(colName));
						map.put(colName, colValue);
					}
				}
			}
			Vector columnNames = (Vector)v.get(3);
			Vector defaultValues = (Vector)v.get(6);
			for (int j = 0; j < length; j++) {
				String colName = (String)columns.get(j);
				int index = columnNames.indexOf(colName);
				if(index != -1){
					// Replaces the default at the same index so the parallel vectors stay aligned.
					defaultValues.removeElementAt(index);
					defaultValues.insertElementAt(map.get(colName), index);
				}
			}

			// With no stored row for the sales or product field tables under this license, all
			// defaults are blanked instead of shown.
			if(ServiceDeskUtil.isSCPLicense() && woID!=null && length==0 && (tableName.equals(MDHSettings.getInstance().getDynamicTableName("Sales_Fields")) || tableName.startsWith(MDHSettings.getInstance().getDynamicTableName("Product_Fields")))) {
				Vector modifiedDefaultValues = new Vector();
				for(int i=0; i<defaultValues.size(); i++) {
					modifiedDefaultValues.add("");
				}
				v.set(6, modifiedDefaultValues);
			}

			return v;
		}
		return v;
	}

	/**
	 * Like getUDFWithValues, but stored values are shown as display text: "-" for null, Time
	 * fields formatted for the current user. woID may be null.
	 */
	public Vector getUDFieldsWithValues(String tableName, String woID) throws Exception {
		Vector v = getUserDefinedFields(tableName);
		if(v != null && v.size() > 0){
			Vector columnNames = (Vector)v.get(3);
			Vector fieldTypeVec = (Vector)v.get(5);
			String columnName = getUDFColumnName(tableName);
			String[] columns = null;
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			Column criteriaColumn = Column.getColumn(tableName, columnName);
			if(woID != null){
				long woId = Long.parseLong(woID);
				Long i = new Long(woId);
				Criteria criteria = new Criteria(criteriaColumn, i, 0);
				sq.setCriteria(criteria);
			}
			DataObject ufdDO = DataAccessUtil.getInstance().get(sq);
			Map map = new HashMap();
			// Walks the metadata column list, not the row's columns, so only configured fields are
			// read.
			int length = columnNames.size();
			if(woID != null && ufdDO.containsTable(tableName)){
				Iterator it = ufdDO.getRows(tableName);
				while(it.hasNext()){
					Row row = (Row)it.next();
					for (int j = 0; j < length; j++) {
						String colName = (String)columnNames.elementAt(j);
						String fieldType = (String)fieldTypeVec.elementAt(j);
						String colValue = "-";
						if(row.get(colName) != null){
							colValue = row.get(colName).toString();
							if(fieldType.indexOf("Time")!=-1){
								colValue = getTimeAsString(getUserId(), new Long(colValue), "-");
							}
						}
						map.put(colName, colValue);
					}
				}
			}
			Vector defaultValues = (Vector)v.get(6);
			// Every slot is overwritten from the map, so when woID is null or no row matches,
			// every default becomes null. indexOf equals j unless a column name repeats.
			for (int j = 0; j < length; j++) {
				String colName = (String)columnNames.elementAt(j);
				int index = columnNames.indexOf(colName);
				if(index != -1){
					defaultValues.removeElementAt(index);
					defaultValues.insertElementAt(map.get(colName), index);
				}
			}
			return v;
		}
		return v;
	}
	public Vector getUserDefinedFields(String tableName) throws Exception {
		return getUserDefinedFields(tableName, true);
	}
	/**
	 * Builds a Vector of 12 parallel slots: 0 labels, 1 alias names, 2 descriptions, 3 column
	 * names, 4 property names, 5 field types, 6 defaults, 7 column-to-picklist map, 8 form names,
	 * 9 alias ids, 10 fixed lengths, 11 numeric-only flags. The Vector is empty when no
	 * ColumnAliases table comes back. includePickListValues is unboxed, so it must not be null.
	 */
	public Vector getUserDefinedFields(String tableName, Boolean includePickListValues) throws Exception {
		
		// The mapped name is used for the cache key, the query and the comparisons below.
		tableName = MDHSettings.getInstance().getDynamicTableName(tableName);
		logger.log(Level.FINE," Inside getUserDefinedFields ");
		
		Vector vec = new Vector();
		Vector columnVec = new Vector();
		Vector descVec = new Vector();
		Vector aliasNamevec = new Vector();
		Vector labelVec= new Vector();
		Vector udfPropVec= new Vector();
		Vector fieldTypeVec  = new Vector();
		Vector defaultValueVec = new Vector();
		Vector udfFormNameVec = new Vector();
		Vector columnAliasIdVec = new Vector();
		Vector fixedLengthVec = new Vector();
		Vector onlyNumericVec = new Vector();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		SortColumn sc = new SortColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"), true);
		// Project and worklog fields keep creation order; all others are sorted by column name.
		if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("Project_Fields")) || tableName.equals(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"))){
			sc = new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),true);
		}
		sq.addSortColumn(sc);
		sq.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		Criteria c= new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),tableName,0);
		sq.setCriteria(c);
		DataObject ufdDO =  null;
		// The fetched DataObject is cached per table and registered with ColumnAliases as its
		// dependent table. The slot vectors are rebuilt on every call, so callers may change them.
		ufdDO = (DataObject)CacheUtil.getFromCache("UDF",tableName);
		if(ufdDO == null){
			List dependentTables = new ArrayList();
			dependentTables.add("ColumnAliases");
			ufdDO = DataAccessUtil.getInstance().get(sq);
			CacheUtil.addToCache("UDF",tableName,ufdDO,dependentTables);
		}	
		if(ufdDO.containsTable("ColumnAliases")){
			Iterator it = ufdDO.getRows("ColumnAliases");
			while(it.hasNext()){
				Row row = (Row)it.next();
				labelVec.add((String)row.get("ADMINLABEL"));
				aliasNamevec.add((String)row.get("ALIASNAME"));
				descVec.add((String)row.get("COLUMNDESC"));
				columnVec.add((String)row.get("COLUMNNAME"));
				fieldTypeVec.add((String)row.get("FIELD_TYPE"));
				// For these tables a Pick List default holds an option id, which is turned into
				// the option's name.
				if((tableName.equalsIgnoreCase("Project_Fields") || tableName.equalsIgnoreCase("Worklog_fields")) && ((String)row.get("FIELD_TYPE")).equalsIgnoreCase("Pick List") && (String)row.get("DEFAULT_VALUE")!=null && ((String)row.get("DEFAULT_VALUE")).length()>0){
					JSONObject obj = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("option"),Long.valueOf((String)row.get("DEFAULT_VALUE")));
					defaultValueVec.add((String)obj.get("name"));
				}
				else {
					defaultValueVec.add((String)row.get("DEFAULT_VALUE"));
				}
				columnAliasIdVec.add((Long)row.get("COLUMNALIASESID"));
				fixedLengthVec.add((Integer)row.get("FIXED_LENGTH"));
				onlyNumericVec.add((Boolean)row.get("ONLY_NUMERIC"));
			}
			
			vec.add (labelVec);
			vec.add(aliasNamevec);
			vec.add(descVec);
			vec.add(columnVec);
			udfPropVec = getUDFProp(columnVec);
			udfFormNameVec = getUDFFormName(columnVec);
			vec.add(udfPropVec);
			vec.add(fieldTypeVec);
			vec.add(defaultValueVec);
			Map colNameVsPickListValues = new HashMap();
			if(includePickListValues) 
			{
				Column col1 = Column.getColumn("UDF_PickListValues", "TABLENAME");
				Criteria cri1 = new Criteria(col1, tableName, 0);
				cri1 = cri1.and(new Criteria(Column.getColumn("UDF_PickListValues", "IS_DELETED"), false, 0));
				// Non-deleted picklist values, ordered by VALUE_INDEX ascending.
				Vector pickListData = DBUtilities.getInstance().getResultAsVectorOfHashtable("UDF_PickListValues", cri1, "VALUE_INDEX", true, -1);
				if(pickListData!=null) 
				{
					int size = pickListData.size();
					for(int i=0; i<size; i++) 
					{
						Hashtable ht = (Hashtable)pickListData.elementAt(i);
						String columnName = (String) ht.get("COLUMNNAME"), value = (String) ht.get("VALUE");
						Vector pickListValues = (Vector)colNameVsPickListValues.get(columnName);
						if(pickListValues==null) 
						{
							pickListValues = new Vector();
							// Every picklist starts with "-" as the empty choice, so real values
							// begin at index 1.
							pickListValues.add("-");
							colNameVsPickListValues.put(columnName, pickListValues);
						}
						pickListValues.add(value);
					}
				}
			}
			vec.add(colNameVsPickListValues);
			vec.add(udfFormNameVec);
			vec.add(columnAliasIdVec);
			vec.add(fixedLengthVec);
			vec.add(onlyNumericVec);
		}
		logger.log(Level.FINE," Vector getUserDefinedFields "+vec);
		logger.log(Level.FINE," Outside getUserDefinedFields ");
		return vec;
	}


	/**
	 * Pages through the user-module UDF list 100 rows at a time until has_more_rows is false.
	 * Returns [field names, display names].
	 */
	public Vector getUserCustomModuleFields() throws Exception{

		Vector customVec= new Vector();
		Vector nameVec= new Vector();
		Vector aliasVec = new Vector();
		JSONObject list_info = new JSONObject();
		list_info.put("row_count",100);
		int start_index = 1;
		String urlPath = "/udf_fields";
		boolean hasMoreRows = true;
		while(hasMoreRows)
		{
			list_info.put("start_index",start_index);
			JSONObject inputJSON = new JSONObject();
			inputJSON.put("list_info",list_info);
			JSONObject category=new JSONObject();
			category.put("name", "user");
			inputJSON.put("module",category);
			APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("udf_field",inputJSON,null,urlPath,null,MDHThreadLocal.getUserId(),true,false,null,null,null,true);
			apiCFGetResponse.result.getResultJSON(EntityOperation.GET);
			JSONArray fieldsJSONArray = (JSONArray) apiCFGetResponse.result.getResultJSON(EntityOperation.GET).get("udf_fields");
			hasMoreRows = apiCFGetResponse.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
	
			if(hasMoreRows)
			{
				// start_index starts at 1, so pages begin at 1, 101, 201 and so on.
				start_index = start_index +100;
			}
	
			for (int i=0;i<fieldsJSONArray.length();i++)
			{
				nameVec.add(((JSONObject)fieldsJSONArray.get(i)).get("name"));
				aliasVec.add(((JSONObject)fieldsJSONArray.get(i)).get("display_name"));
			}
		}
		customVec.add(nameVec);
		customVec.add(aliasVec);		
		return customVec;
	}

	/**
	 * Returns the UDF layout without date fields. Slot 8 here holds the remaining column names,
	 * not form names, and slots 9 to 11 are dropped.
	 */
	public Vector getUserDefinedFields4BR(String  tableName) throws Exception {
		Vector udfVec = getUserDefinedFields(tableName);
		Vector udfVecNew = new Vector();
		if(udfVec.size() > 0) {
			Vector labelVec     = (Vector) udfVec.get(0);
			Vector aliasNamevec = (Vector) udfVec.get(1);
			Vector descVec      = (Vector) udfVec.get(2);
			Vector columnVec    = (Vector) udfVec.get(3);
			Vector udfPropVec   = (Vector) udfVec.get(4);
			Vector fieldTypeVec   = (Vector) udfVec.get(5);
			Vector defaultValueVec   = (Vector) udfVec.get(6);
			Map colNameVsPickListValues = (Map) udfVec.get(7);
			
			logger.log(Level.FINE," labelVec "+labelVec.size());

			Vector selValueVec = new Vector();
			for( int i = 0 ; i< columnVec.size() ; i++ ) { 
				String columnName = (String)columnVec.get(i);
				logger.log(Level.FINE," columnName "+columnName);
				// Removes the date column from every per-column vector at once so they stay
				// aligned.
				if(columnName.indexOf("UDF_DATE")==0 ){
					labelVec.remove(i);
					aliasNamevec.remove(i);
					descVec.remove(i);
					columnVec.remove(i);
					fieldTypeVec.remove(i);
					defaultValueVec.remove(i);
					// Step back so the element shifted into position i is not skipped.
					i--;
					continue;
				}
				selValueVec.add(columnName);
				
			}
			
			logger.log(Level.FINE," labelVec {0}",labelVec.size());
			
			udfVecNew.add (labelVec);
			udfVecNew.add (aliasNamevec);
			udfVecNew.add (descVec);
			udfVecNew.add (columnVec);
			udfVecNew.add (udfPropVec);
			udfVecNew.add (fieldTypeVec);
			udfVecNew.add (defaultValueVec);
			udfVecNew.add (colNameVsPickListValues);
			udfVecNew.add(selValueVec);
			
			logger.log(Level.FINE,"udfVec {0}",udfVec);
			logger.log(Level.FINE,"udfVecNew {0}",udfVecNew);

		}
		
		return udfVecNew;
	}
		/**
		 * Maps each known UDF column to its property name, for example UDF_CHAR1 to udfName3.
		 * Unknown columns add nothing, so the result can be shorter than columnVec and lose index
		 * alignment with it.
		 */
		public Vector getUDFProp(Vector columnVec) {
		 
		 Vector vec = new Vector();
		 for(int i=0; i< columnVec.size(); i++){
			 String columnName = (String)columnVec.get(i);
			 if(columnName.equals("UDF_LONG1")){
				 vec.add("udfName1");
			 }else if(columnName.equals("UDF_LONG2")){
				 vec.add("udfName2");
			 }else if(columnName.equals("UDF_CHAR1")){
				 vec.add("udfName3");
			 }else if(columnName.equals("UDF_CHAR2")){
				 vec.add("udfName4");
			 }else if(columnName.equals("UDF_CHAR3")){
				 vec.add("udfName5");
			 }else if(columnName.equals("UDF_CHAR4")){
				 vec.add("udfName6");
			 }else if(columnName.equals("UDF_CHAR5")){
				 vec.add("udfName7");
			 }else if(columnName.equals("UDF_CHAR6")){
				 vec.add("udfName8");
			 }else if(columnName.equals("UDF_DATE1")){
				 vec.add("udfName9");
			 }else if(columnName.equals("UDF_DATE2")){
				 vec.add("udfName10");
			 }else if(columnName.equals("UDF_LONG3")){
				 vec.add("udfName11");
			 }else if(columnName.equals("UDF_LONG4")){
				 vec.add("udfName12");
			 }else if(columnName.equals("UDF_CHAR7")){
				 vec.add("udfName13");
			 }else if(columnName.equals("UDF_CHAR8")){
				 vec.add("udfName14");
			 }else if(columnName.equals("UDF_CHAR9")){
				 vec.add("udfName15");
			 }else if(columnName.equals("UDF_CHAR10")){
				 vec.add("udfName16");
			 }else if(columnName.equals("UDF_CHAR11")){
				 vec.add("udfName17");
			 }else if(columnName.equals("UDF_CHAR12")){
				 vec.add("udfName18");
			 }else if(columnName.equals("UDF_DATE3")){
				 vec.add("udfName19");
			 }else if(columnName.equals("UDF_DATE4")){
				 vec.add("udfName20");
			 }else if(columnName.equals("UDF_CHAR13")){
				 vec.add("udfName21");
			 }else if(columnName.equals("UDF_CHAR14")){
				 vec.add("udfName22");
			 }else if(columnName.equals("UDF_CHAR15")){
				 vec.add("udfName23");
			 }else if(columnName.equals("UDF_CHAR16")){
				 vec.add("udfName24");
			 }else if(columnName.equals("UDF_CHAR17")){
				 vec.add("udfName25");
			 }else if(columnName.equals("UDF_CHAR18")){
				 vec.add("udfName26");
			 }else if(columnName.equals("UDF_CHAR19")){
				 vec.add("udfName27");
			 }else if(columnName.equals("UDF_CHAR20")){
				 vec.add("udfName28");
			 }else if(columnName.equals("UDF_CHAR21")){
				 vec.add("udfName29");
			 }else if(columnName.equals("UDF_CHAR22")){
				 vec.add("udfName30");
			 }else if(columnName.equals("UDF_CHAR23")){
				 vec.add("udfName31");
			 }else if(columnName.equals("UDF_CHAR24")){
				 vec.add("udfName32");
			 }else if(columnName.equals("UDF_DATE5")){
				 vec.add("udfName33");
			 }else if(columnName.equals("UDF_DATE6")){
				 vec.add("udfName34");
			 }else if(columnName.equals("UDF_DATE7")){
				 vec.add("udfName35");
			 }else if(columnName.equals("UDF_DATE8")){
				 vec.add("udfName36");
			 }else if(columnName.equals("UDF_LONG5")){
				 vec.add("udfName37");
			 }else if(columnName.equals("UDF_LONG6")){
				 vec.add("udfName38");
			 }else if(columnName.equals("UDF_LONG7")){
				 vec.add("udfName39");
			 }else if(columnName.equals("UDF_LONG8")){
				 vec.add("udfName40");
			 }else if(columnName.equals("UDF_LONG9")){
				 vec.add("udfName41");
			 }else if(columnName.equals("UDF_LONG10")){
				 vec.add("udfName42");
			 }else if(columnName.equals("UDF_DATE9")){
					 vec.add("udfName43");
			 }else if(columnName.equals("UDF_DATE10")){
				 vec.add("udfName44");
			 }else if(columnName.equals("UDF_DOUBLE1")){
				 vec.add("udfName45");
			 }else if(columnName.equals("UDF_DOUBLE2")){
				 vec.add("udfName46");
			 }else if(columnName.equals("UDF_DOUBLE3")){
				 vec.add("udfName47");
			 }else if(columnName.equals("UDF_DOUBLE4")){
				 vec.add("udfName48");
			 }else if(columnName.equals("UDF_DOUBLE5")){
				 vec.add("udfName49");
			 }else if(columnName.equals("UDF_DOUBLE6")){
				 vec.add("udfName50");
			 }else if(columnName.equals("UDF_DOUBLE7")){
				 vec.add("udfName51");
			 }else if(columnName.equals("UDF_DOUBLE8")){
				 vec.add("udfName52");
			 }
		 }
		 logger.log(Level.FINE," getUDFProp "+vec);
		 return vec;
	 }

}
