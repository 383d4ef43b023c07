package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringEscapeUtils;

public class ServiceDeskUtil
{
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

/**
*	parDO  contains the existing details
*	parID is the id of the record the fields belong to
*	udfVector contains 
*						typeVec - data types of the fields
*						aliasVec - Field names appearing in the details page
*						columnVec - Corresponding column name refering to the individual tables
* bulkEdit : flag for bulk edit where if the value is empty, '-' or '-1' the edit has to be ignored thus
* the existing value in the column remains unaltered. When this flag is 'false' add or edit works as usual.
**/

	public DataObject insertUDFProps2Call(ActionForm form,DataObject parDO,Object parID,Vector udfVector,String tableName, String columnName, boolean insert, boolean bulkEdit) throws Exception
	{
		// An empty udfVector returns parDO unchanged.
		if(udfVector.size()>0)
		{
			logger.log(Level.FINE," parDO {0}",parDO);
			UDFForm f = (UDFForm)form;
			// udfVector is positional: 0 holds types, 1 aliases, 3 column names, 5 field types and
			// 6 default values, all parallel by index to columnVec.
			Vector typeVec=(Vector)udfVector.get(0);
			Vector columnVec=(Vector)udfVector.get(3);
			Vector columnType=(Vector)udfVector.get(5);
			Vector columnAlias=(Vector)udfVector.get(1);
			Vector defaultValueVec=(Vector)udfVector.get(6);
			logger.log(Level.FINE," columnVec {0}",columnVec);
			logger.log(Level.FINE," typeVec {0}",typeVec);
			Row row=null;
			if(insert)
			{
				row=new Row(tableName);
				row.set(columnName,parID);
			}
			else if(parDO.containsTable(tableName))
			{
				row=parDO.getRow(tableName);
			}
			else
			{
				row=new Row(tableName);
				row.set(columnName,parID);
				// The record has no row in this table yet, so the new row must be added rather
				// than updated below.
				insert = true;
			}
			HashMap udfMap = new HashMap();
			// Sales_Fields and Product_Fields take their values from the form's map, keyed by
			// column name, instead of the fixed getters below.
			if((tableName.equals(MDHSettings.getInstance().getDynamicTableName("Sales_Fields"))) || (tableName.equals(MDHSettings.getInstance().getDynamicTableName("Product_Fields"))))
			{
				udfMap = f.getUdfMap();
			}
			// The loop index is 1-based; every parallel vector is read at i-1.
			for(int i=1;i<=columnVec.size();i++)
			{
				String value=null;
				String cName=(String)columnVec.get(i-1);
				if(!(tableName.equals(MDHSettings.getInstance().getDynamicTableName("Sales_Fields")) || tableName.equals(MDHSettings.getInstance().getDynamicTableName("Product_Fields"))))
				{
					// Fixed mapping of UDF column names to the form's udfName1..udfName44
					// properties. It must match the setter mapping in setUDFColumValues2Call. A
					// column not listed here leaves value null, so that column is skipped.
					if(cName.equals("UDF_LONG1"))
						value = f.getUdfName1();
					else if(cName.equals("UDF_LONG2"))
						value = f.getUdfName2();
					else if(cName.equals("UDF_CHAR1"))
						value = f.getUdfName3();
					else if(cName.equals("UDF_CHAR2"))
						value = f.getUdfName4();
					else if(cName.equals("UDF_CHAR3"))
						value = f.getUdfName5();
					else if(cName.equals("UDF_CHAR4"))
						value = f.getUdfName6();
					else if(cName.equals("UDF_CHAR5"))
						value = f.getUdfName7();
					else if(cName.equals("UDF_CHAR6"))
						value = f.getUdfName8();
					else if(cName.equals("UDF_DATE1"))
						value = f.getUdfName9();
					else if(cName.equals("UDF_DATE2"))
						value = f.getUdfName10();
					else if(cName.equals("UDF_LONG3"))
						value = f.getUdfName11();
					else if(cName.equals("UDF_LONG4"))
						value = f.getUdfName12();
					else if(cName.equals("UDF_CHAR7"))
						value = f.getUdfName13();
					else if(cName.equals("UDF_CHAR8"))
						value = f.getUdfName14();
					else if(cName.equals("UDF_CHAR9"))
						value = f.getUdfName15();
					else if(cName.equals("UDF_CHAR10"))
						value = f.getUdfName16();
					else if(cName.equals("UDF_CHAR11"))
						value = f.getUdfName17();
					else if(cName.equals("UDF_CHAR12"))
						value = f.getUdfName18();
					else if(cName.equals("UDF_DATE3"))
						value = f.getUdfName19();
					else if(cName.equals("UDF_DATE4"))
						value = f.getUdfName20();
					else if(cName.equals("UDF_CHAR13"))
						value = f.getUdfName21();
					else if(cName.equals("UDF_CHAR14"))
						value = f.getUdfName22();
					else if(cName.equals("UDF_CHAR15"))
						value = f.getUdfName23();
					else if(cName.equals("UDF_CHAR16"))
						value = f.getUdfName24();
					else if(cName.equals("UDF_CHAR17"))
						value = f.getUdfName25();
					else if(cName.equals("UDF_CHAR18"))
						value = f.getUdfName26();
					else if(cName.equals("UDF_CHAR19"))
						value = f.getUdfName27();
					else if(cName.equals("UDF_CHAR20"))
						value = f.getUdfName28();
					else if(cName.equals("UDF_CHAR21"))
						value = f.getUdfName29();
					else if(cName.equals("UDF_CHAR22"))
						value = f.getUdfName30();
					else if(cName.equals("UDF_CHAR23"))
						value = f.getUdfName31();
					else if(cName.equals("UDF_CHAR24"))
						value = f.getUdfName32();
					else if(cName.equals("UDF_DATE5"))
						value = f.getUdfName33();
					else if(cName.equals("UDF_DATE6"))
						value = f.getUdfName34();
					else if(cName.equals("UDF_DATE7"))
						value = f.getUdfName35();
					else if(cName.equals("UDF_DATE8"))
						value = f.getUdfName36();
					else if(cName.equals("UDF_LONG5"))
						value = f.getUdfName37();
					else if(cName.equals("UDF_LONG6"))
						value = f.getUdfName38();
					else if(cName.equals("UDF_LONG7"))
						value = f.getUdfName39();
					else if(cName.equals("UDF_LONG8"))
						value = f.getUdfName40();
					else if(cName.equals("UDF_LONG9"))
						value = f.getUdfName41();
					else if(cName.equals("UDF_LONG10"))
						value = f.getUdfName42();
					else if(cName.equals("UDF_DATE9"))
						value = f.getUdfName43();
					else if(cName.equals("UDF_DATE10"))
						value = f.getUdfName44();
				}
				else
				{
					value = (String) udfMap.get(cName);
				}
				if(value==null && (tableName.equalsIgnoreCase("Resource_Fields") || tableName.equalsIgnoreCase("Workstation_Fields"))) // Fall back to the field's default value for assets
				{
					// Defaults are only used for the two asset tables and only when the form gave
					// no value.
					value = (String) defaultValueVec.get(i-1);
				}
				// A null value leaves the column as it is, in both add and edit.
				if(value != null)
				{
					logger.log(Level.FINE," i  {0} value ---> {1} bulkEdit : {2}",new Object[]{Integer.valueOf(i),value,Boolean.valueOf(bulkEdit)});
					String type=(String)typeVec.get(i-1);
					Object obj=null;
					// In bulk edit, empty, '-' and '-1' values leave the column unchanged
					if(!(bulkEdit) || !("".equals(value.trim()) || ("-".equals(value.trim())) || ("-1".equals(value.trim()))))
					{
					// Types are matched by substring and in this order, so a type name containing
					// "Text" is treated as text even if it also contains another keyword.
					if(type.indexOf("Text")!= -1)
					{
						obj=value;
						logger.log(Level.FINE," Text "+((String)value));
						
						Criteria c2 = new Criteria(Column.getColumn("ColumnAliases","FIELD_TYPE"),"Pick List",2);
						Criteria c3 = new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),cName,2);
						c3 = c2.and(c3);
						// A Text column counts as a pick list only when ColumnAliases has a "Pick
						// List" row for this column name; otherwise colName1 is null and no pick
						// list lookup is made.
						String colName1 =  (String) DBUtilities.getInstance().getResultObject("ColumnAliases",c3,"COLUMNNAME");
						if(colName1!= null) // Pick list field: add a record when the value is not yet in UDF_PickListValues
						{
							Criteria c5 = new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),cName,0);
							// From here value is Java-escaped, but obj already holds the unescaped
							// text, so the column gets the raw value while the pick list lookup
							// and the "0" check below use the escaped one.
							value=StringEscapeUtils.escapeJava(value);
							Criteria c6 = new Criteria(Column.getColumn("UDF_PickListValues","VALUE"),value,2);
							c5 = c5.and(c6);
							String colName2 =  (String) DBUtilities.getInstance().getResultObject("UDF_PickListValues",c5,"COLUMNNAME");
							DataObject dataObjAdd= ResourcesUtil.getInstance().constructDataObject();
							if(colName2==null)
								ResourcesUtil.getInstance().add(dataObjAdd);
						}
						
						String UDFType = (String)columnType.get(i-1);
						// Only the asset tables Resource_Fields and Workstation_Fields keep a pick
						// list value of "0"; every other table stores it as empty.
						if(UDFType.equalsIgnoreCase("Pick List") && value.equals("0") && (!tableName.equalsIgnoreCase("Resource_Fields")) && (!tableName.equalsIgnoreCase("Workstation_Fields")))
						{
							// A pick list value of "0" is stored as empty
							obj=null;
						}
					}
					else if(type.indexOf("Numeric")!= -1 && !value.equals(""))
					{
						// A non-numeric value throws NumberFormatException out of the method, and
						// the row is neither added nor updated.
						obj=new Long(value);
						logger.log(Level.FINE," Numeric "+new Long(value));
					}
					else if(type.indexOf("Time")!= -1 && !value.equals(""))
					{
						// In a non-asset build the value is epoch milliseconds, or a yyyy-MM-dd
						// date when it does not parse as a number.
						if(!isAssetBuild()) //It's time field for non Asset build.
						{
							try{
								obj=new Long(value);
							}catch(NumberFormatException nfe){
								obj = new Long(DateTime.dateInLong(value,"yyyy-MM-dd")); // Value may come in yyyy-MM-dd format
							}
							if("0".equals(obj.toString()))
							{
								obj=new Long(value);
							}
						}
						else //Date field for asset build
						{
							 // In an asset build the value must be yyyy-MM-dd, the same format
							 // setUDFColumValues2Call writes back to the form.
							 obj = new Long(DateTime.dateInLong(value,"yyyy-MM-dd"));
						}
					}
					else if(type.indexOf("Decimal")!= -1  && !value.equals(""))
					{
						obj=new Double(value); 
						logger.log(Level.FINE,"Decimal "+(new Double(value)));						
					}
					logger.log(Level.FINE," obj "+obj);
					// A type that matches no branch, or an empty value for a Numeric, Time or
					// Decimal field, leaves obj null, so outside bulk edit the column is cleared.
					row.set((String)columnVec.get(i-1),obj);
			}
				}
			}
			if(insert)
			{
				parDO.addRow(row);
			}
			else
			{
				parDO.updateRow(row);
			}
			logger.log(Level.FINE," parDO "+parDO);
		}
		return parDO;
	}

	/**
	* Get values of UDF columns of the record, keyed by field alias
	*/
	public TreeMap getUDFColumValues(String tableName, Vector udfVector, Long id) throws Exception
	{
		// The id column comes from getUDFColumnName, so an unmapped table passes a null column
		// name.
		String columnName = getUDFColumnName(tableName);
		return getUDFColumValues4Call(tableName, columnName, udfVector, id);
	}

	/**
	* Get values of UDF columns of the record whose id column matches the given id, keyed by field alias
	*/
	public TreeMap getUDFColumValues4Call(String tableName, String columnName, Vector udfVector, Long id) throws Exception
	{
		Vector valueVec=new Vector();
		Vector typeVec=(Vector)udfVector.get(0);
		Vector aliasVec=(Vector)udfVector.get(1);
		Vector columnVec=(Vector)udfVector.get(3);
		// Only the first matching row is used, even if more than one row has this id.
		DataObject udfDO = DataAccessUtil.getInstance().get(tableName,new Criteria(Column.getColumn(tableName,columnName),id,0));
		if(udfDO.containsTable(tableName))
		{
			Row row = udfDO.getFirstRow(tableName);
			for(int i=0;i<columnVec.size();i++)
			{
				valueVec.add(row.get((String)columnVec.get(i)));
			}
		}
		logger.log(Level.FINE," getUDFColumValues "+valueVec);
		TreeMap udfTreeMap = new TreeMap(new CompareImpl());
		// With no stored row the returned map is empty, not filled with "-".
		if(valueVec.size() >0)
		{
			for(int i=1;i<=columnVec.size();i++)
			{
				String type=(String)typeVec.get(i-1);
				String value = null;
				if(type.indexOf("Text")!= -1)
				{
					String temp = (String)valueVec.get(i-1);
					logger.log(Level.FINE," temp "+temp);
					// The literal text "null" is treated the same as a missing value.
					if(temp!=null && !temp.equals("") && !temp.equals("null"))
					{
						value = temp;
					}
					logger.log(Level.FINE," value "+value);
				}
				else if(type.indexOf("Numeric")!= -1)
				{
					Long temp = (Long)valueVec.get(i-1);
					logger.log(Level.FINE," temp "+temp);
					if(temp !=null && !temp.equals("")  && !temp.equals("null"))
					{
						value = temp.toString();
					}
					logger.log(Level.FINE," value "+value);
				}
				else if(type.indexOf("Time")!= -1)
				{
					Long temp = (Long)valueVec.get(i-1);
					logger.log(Level.FINE," temp "+temp);
					if(temp!=null && !temp.equals("")  && !temp.equals("null"))
					{
						// These three tables show a date only; other tables show date and time.
						if(tableName.equals("Contract_Fields") || tableName.equals("Resource_Fields") || tableName.equals("Workstation_Fields"))
						{
							value = getDateAsString(getUserId(),temp, "N/A");
							value = value.replace("12:00 AM", " ");	// Drop the midnight time part
						}
						else
						{
							value = getTimeAsString(getUserId(), temp, "N/A");
							value = value.replace("12:00 AM", " ");	// Drop the midnight time part
						}
					}
					logger.log(Level.FINE," value "+value);
				}
				if(value == null)
				{
					// Fields with no value are shown as "-".
					value = "-";
				}
				logger.log(Level.FINE," value "+value);
				// Keys are field aliases ordered by CompareImpl; a repeated alias keeps the last
				// value.
				udfTreeMap.put((String)aliasVec.get(i-1),value);
			}
		}
		logger.log(Level.FINE," UDF TreeMap ------> "+udfTreeMap);
		return udfTreeMap;
	}

	public void setUDFColumValues(String tableName, Vector udfVector, Long id, UDFForm f) throws Exception
	{
		logger.log(Level.FINE,"UDF Vector values .... : {0}", udfVector);
		// The id column comes from getUDFColumnName, so an unmapped table passes a null column
		// name.
		String columnName = getUDFColumnName(tableName);
		setUDFColumValues2Call(tableName, columnName, udfVector, id, f);
	}

	/**
	 * Maps a UDF table to its id column. It returns null for any other table, and for
	 * Product_Fields and Sales_Fields when isSCPLicense() is false.
	 */
	public String getUDFColumnName(String tableName)
	{
		String columnName=null;
		if(tableName.equals("Workstation_Fields"))
			columnName="WORKSTATIONID";
		else if(tableName.equals("Resource_Fields"))
			columnName = "RESOURCEID";
		else if(tableName.equals("PurchaseOrder_Fields"))
			columnName = "PURCHASEORDERID";
		else if(tableName.equals("Contract_Fields"))
			columnName = "CONTRACTID";
		else if(tableName.equalsIgnoreCase((MDHSettings.getInstance().getDynamicTableName("Project_Fields"))))
			columnName = "PROJECTID";

		else if((isSCPLicense()) && (tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("Product_Fields"))))
			columnName = "PRODUCTID";
			
		else if((isSCPLicense()) && (tableName.equals(MDHSettings.getInstance().getDynamicTableName("Sales_Fields"))))
			columnName = "SALESID";
		
		return columnName;
	}
	
	public String getADFieldDateFormat() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("GlobalConfig");
		// The cached value is tied to the GlobalConfig table under the key AD_DATEFORMAT.
		String result = (String)CacheUtil.getFromCache("AD_DATEFORMAT",tableNames,true);
		logger.log(Level.FINE,"Requester ud field date format from cache {0}",new Object[]{result});
		if(result==null)
		{
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"AD_DATEFORMAT",0);
			Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"UDF_DATE",0));
			DataObject serverDO= getGlobalConfigCache();
			Row r = serverDO.getRow("GlobalConfig",crit1);
			logger.log(Level.FINE,"serverDO : {0}",serverDO);
			if(r != null)
			{
				String dateFormat = (String)r.get("PARAMVALUE");
				if(dateFormat!=null)
				{
					result = dateFormat;
				}
			}
			// The result is cached even when no row or no value is found, in which case null is
			// passed to the cache.
			CacheUtil.addToCache("AD_DATEFORMAT", result,tableNames);
		}
		logger.log(Level.FINE,"Result for  : {0}",result);
		return result;
	}
	
	private String convertToDate(Long datevalue) throws Exception
	{	
		return new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(new Date(datevalue));
	}

	/**
	 * Fills the form's udfName properties from the stored row. When no row matches id, the form is
	 * left untouched.
	 */
	public void setUDFColumValues2Call(String tableName, String columnName, Vector udfVector, Long id, UDFForm f) throws Exception
	{
		logger.log(Level.FINE,"Inside setUDFColumValues2Call");
		Vector valueVec=new Vector();
		Vector typeVec=(Vector)udfVector.get(0);
		Vector aliasVec=(Vector)udfVector.get(1);
		Vector columnVec=(Vector)udfVector.get(3);
		DataObject udfDO = DataAccessUtil.getInstance().get(tableName,new Criteria(Column.getColumn(tableName,columnName),id,0));
		if(udfDO.containsTable(tableName))
		{
			Row row = udfDO.getFirstRow(tableName);
			for(int i=0;i<columnVec.size();i++)
			{
				valueVec.add(row.get((String)columnVec.get(i)));
			}
			TreeMap udfTreeMap = new TreeMap(new CompareImpl());
			// valueVec has one entry per column, so this walks every column once.
			for(int i=1;i<=valueVec.size();i++)
			{
				String type=(String)typeVec.get(i-1);
				String value = null;
				if(type.indexOf("Text")!= -1)
				{
					String temp = (String)valueVec.get(i-1);
					logger.log(Level.FINE," temp "+temp);
					if(temp!=null && !temp.equals("") && !temp.equals("null"))
					{
						value = temp;
					}
					logger.log(Level.FINE," value "+value);
				}
				else if(type.indexOf("Numeric")!= -1)
				{
					Long temp = (Long)valueVec.get(i-1);
					logger.log(Level.FINE," temp "+temp);
					if(temp !=null && !temp.equals("")  && !temp.equals("null"))
					{
						value = temp.toString();
					}
					logger.log(Level.FINE," value "+value);
				}
				else if(type.indexOf("Time")!= -1)
				{
					Long temp = (Long)valueVec.get(i-1);
					logger.log(Level.FINE," temp "+temp);
					if(temp !=null && !temp.equals("")  && !temp.equals("null") && temp>0){ // a time of 0 is left empty
						// Dates go to the form as yyyy-MM-dd, the format insertUDFProps2Call
						// parses back.
						value = DateTime.longdateToString(temp,"yyyy-MM-dd");
					}
					logger.log(Level.FINE," value "+value);
				}
				String cName=(String)columnVec.get(i-1);
				if(cName.equals("UDF_LONG1"))
					f.setUdfName1(value);
				else if(cName.equals("UDF_LONG2"))
					f.setUdfName2(value);
				else if(cName.equals("UDF_CHAR1"))
					f.setUdfName3(value);
				else if(cName.equals("UDF_CHAR2"))
					f.setUdfName4(value);
				else if(cName.equals("UDF_CHAR3"))
					f.setUdfName5(value);
				else if(cName.equals("UDF_CHAR4"))
					f.setUdfName6(value);
				else if(cName.equals("UDF_CHAR5"))
					f.setUdfName7(value);
				else if(cName.equals("UDF_CHAR6"))
					f.setUdfName8(value);
				else if(cName.equals("UDF_DATE1"))
					f.setUdfName9(value);
				else if(cName.equals("UDF_DATE2"))
					f.setUdfName10(value);
				else if(cName.equals("UDF_LONG3"))
					f.setUdfName11(value);
				else if(cName.equals("UDF_LONG4"))
					f.setUdfName12(value);
				else if(cName.equals("UDF_CHAR7"))
					f.setUdfName13(value);
				else if(cName.equals("UDF_CHAR8"))
					f.setUdfName14(value);
				else if(cName.equals("UDF_CHAR9"))
					f.setUdfName15(value);
				else if(cName.equals("UDF_CHAR10"))
					f.setUdfName16(value);
				else if(cName.equals("UDF_CHAR11"))
					f.setUdfName17(value);
				else if(cName.equals("UDF_CHAR12"))
					f.setUdfName18(value);
				else if(cName.equals("UDF_DATE3"))
					f.setUdfName19(value);
				else if(cName.equals("UDF_DATE4"))
					f.setUdfName20(value);
				else if(cName.equals("UDF_CHAR13"))
					f.setUdfName21(value);
				else if(cName.equals("UDF_CHAR14"))
					f.setUdfName22(value);
				else if(cName.equals("UDF_CHAR15"))
					f.setUdfName23(value);
				else if(cName.equals("UDF_CHAR16"))
					f.setUdfName24(value);
				else if(cName.equals("UDF_CHAR17"))
					f.setUdfName25(value);
				else if(cName.equals("UDF_CHAR18"))
					f.setUdfName26(value);
				else if(cName.equals("UDF_CHAR19"))
					f.setUdfName27(value);
				else if(cName.equals("UDF_CHAR20"))
					f.setUdfName28(value);
				else if(cName.equals("UDF_CHAR21"))
					f.setUdfName29(value);
				else if(cName.equals("UDF_CHAR22"))
					f.setUdfName30(value);
				else if(cName.equals("UDF_CHAR23"))
					f.setUdfName31(value);
				else if(cName.equals("UDF_CHAR24"))
					f.setUdfName32(value);
				else if(cName.equals("UDF_DATE5"))
					f.setUdfName33(value);
				else if(cName.equals("UDF_DATE6"))
					f.setUdfName34(value);
				else if(cName.equals("UDF_DATE7"))
					f.setUdfName35(value);
				else if(cName.equals("UDF_DATE8"))
					f.setUdfName36(value);
				else if(cName.equals("UDF_LONG5"))
					f.setUdfName37(value);
				else if(cName.equals("UDF_LONG6"))
					f.setUdfName38(value);
				else if(cName.equals("UDF_LONG7"))
					f.setUdfName39(value);
				else if(cName.equals("UDF_LONG8"))
					f.setUdfName40(value);
				else if(cName.equals("UDF_LONG9"))
					f.setUdfName41(value);
				else if(cName.equals("UDF_LONG10"))
					f.setUdfName42(value);
				else if(cName.equals("UDF_DATE9"))
					f.setUdfName43(value);
				else if(cName.equals("UDF_DATE10"))
					f.setUdfName44(value);
			}
		}
		logger.log(Level.FINE," setUDFColumValues "+valueVec);
	}
	
	public String getI18nMessage(String i18nKey) throws Exception	
	{		
		String message=null;	
		try{		
		// Messages always come from the US bundle, whatever the user's locale.
		ResourceBundle bundle=ResourcesUtil.getInstance().getResourceBundle(Locale.US);	
		message=bundle.getString(i18nKey);		
		}catch(MissingResourceException mre)		
		{		
			String logMsg="getI18nMessage() :: I18N Key not included in i18n - "+i18nKey;	
			// A missing key is logged and the method returns null instead of throwing.
			logger.log(Level.SEVERE, logMsg,mre);	
		}		
		return message;		
	}	

}
