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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Report helpers for cached report settings, sub-report and column lookups, and string escaping.
 */
public class ReportUtil {
    private String ellipsis = "...";

	public Hashtable getReportSettingVariables() throws Exception
	{
	    // On the ESM directory the settings are read under the default helpdesk; the finally block
	    // restores the caller's helpdesk id even when the lookup throws.
	    boolean isFromESM = MDHThreadLocal.isESMDirectory();
	    long originalHelpDeskId = MDHThreadLocal.getHelpdesk();
	    try		    
	    {
        if(isFromESM){
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        }
		List tableName=new ArrayList(1);	 
		tableName.add("CustomReportSettings");
		
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("reportsettings", tableName,true);
		if(hash == null)
		{
			hash = new Hashtable(5);
			
            SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("CustomReportSettings") );
            sql.addSelectColumn( Column.getColumn("CustomReportSettings","*")); 
            DataObject dObject=DataAccessUtil.getInstance().get(sql);
            if(dObject.containsTable("CustomReportSettings")){
                Iterator it= dObject.getRows("CustomReportSettings");
                Row userRow=null;
	            	if(it.hasNext())
				{ 
                     userRow=(Row)it.next();
					// Each toString needs a non-null column, and only the first settings row is
					// read.
					hash.put("stext_field_size", userRow.get("FSTEXTSIZE").toString());
					hash.put("text_field_size", userRow.get("FTEXTSIZE").toString());
					hash.put("date_field_size", userRow.get("FDATESIZE").toString());
					hash.put("group_date_format", userRow.get("GROUPDATEFORMAT").toString());
					hash.put("time_field_size", userRow.get("FTIMESIZE").toString());
					hash.put("number_field_size", userRow.get("FNUMBERSIZE").toString());
					hash.put("cell_width", userRow.get("CELLWIDTH").toString());
					hash.put("cell_height", userRow.get("CELLHEIGHT").toString());
					hash.put("replace_null_as", userRow.get("REPLACENULLAS").toString());
					hash.put("date_format", userRow.get("DATEFORMAT").toString());
					hash.put("removeTitle", userRow.get("REMOVETITLE").toString());
					hash.put("disableLink" , userRow.get("DISABLELINK").toString());
					hash.put("groupPerPage" , userRow.get("GROUPPERPAGE").toString());
					hash.put("includeShare" , userRow.get("INCLUDE_SHARE").toString());
					hash.put("maxColsBC", userRow.getInt("MAXCOLSBC"));
					hash.put("labelLengthSBC",userRow.getInt("LABELLENGTHSBC"));
					hash.put("fontpath",userRow.get("FONTPATH").toString());
					// Hashtable rejects null values, so these three columns must be non-null.
					// Unlike the entries above, they are stored as their raw objects, not strings.
					hash.put("columnAliasLength", userRow.get("COLUMNALIASLENGTH"));
					hash.put("maxSingleSelectableColumns", userRow.get("MAXSINGLESELECTABLECOLUMNS")); 
					hash.put("maxMultiSelectableColumns", userRow.get("MAXMULTISELECTABLECOLUMNS")); 
					hash.put("chartHeight", userRow.getInt("CHARTHEIGHT"));
					hash.put("chartWidth", userRow.getInt("CHARTWIDTH"));
					// A null CUSTOMIZE_EXCEL is stored as "false".
					hash.put("customizeExcel", userRow.get("CUSTOMIZE_EXCEL") !=null ? userRow.get("CUSTOMIZE_EXCEL").toString() : Boolean.FALSE.toString());
				}
				// The table is cached only when the DataObject contains it. Otherwise the empty
				// Hashtable is returned and the next call queries again.
				CacheManager.getCacheRepository().addToCache("reportsettings", hash, tableName);
			}

		}
		return hash;
	    }
	    finally { // for ESM
	        if(isFromESM){
	            MDHThreadLocal.setHelpdeskId(originalHelpDeskId);
	        }
	    }
	}

	public HashMap getSummarySubReports(Long moduleId) throws Exception
    {
        HashMap hash = new LinkedHashMap();
        try
        {

        SelectQueryImpl sql=getSubReportsSQLForModuleId(moduleId);
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        // Rows are sorted by title before iterating, so the LinkedHashMap yields sub-reports in
        // title order. A repeated SUBREPORT_ID keeps its first position and its last title.
        dObject.sortRows("SubReportMapping",new SortColumn[]{new SortColumn(new Column("SubReportMapping", "REPORT_TITLE"),true)});
        if(dObject.containsTable("SubReportMapping")){
            Iterator it= dObject.getRows("SubReportMapping");
            Row userRow=null;
            while(it.hasNext())
            { 
             userRow=(Row)it.next();
            hash.put(userRow.get("SUBREPORT_ID").toString(), userRow.get("REPORT_TITLE").toString());
            }
        }
        return hash;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Builds the sub-report query for a module. If the module has a parent, sub-reports of the
     * parent's summary reports are matched too. Only the first Report_Modules row is used.
     */
    protected SelectQueryImpl getSubReportsSQLForModuleId(Long moduleId) throws Exception
	{
    	SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("Report_Modules") );
        sql.addSelectColumn( Column.getColumn("Report_Modules","*")); 
        Column column= Column.getColumn("Report_Modules","MODULE_ID");
        Criteria cri= new Criteria(column,moduleId,0);
        sql.setCriteria(cri);
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        String parentId = null;
        if(dObject.containsTable("Report_Modules")){
            Iterator it= dObject.getRows("Report_Modules");
            if(it.hasNext())
            { 
            	Row userRow = (Row)it.next();
            	Long tmp_id = (Long)userRow.get("PARENT_ID");
            	if(tmp_id != null)
            	{
            		parentId = tmp_id.toString();
            	}
            }
        }
    	sql= new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));
		String[] bs1={"REPORTID"};
		String[] rf1={"REPORT_ID"};
		Join join1=new Join("SummaryMainReportDetails", "SubReportMapping", bs1,rf1,2);
		sql.addJoin(join1);
		
		sql.addSelectColumn(Column.getColumn("SummaryMainReportDetails", "REPORTID"));
		sql.addSelectColumn(Column.getColumn("SummaryMainReportDetails", "REPORT_TITLE"));
		
		sql.addSelectColumn(Column.getColumn("SubReportMapping", "REPORT_ID"));
		sql.addSelectColumn(Column.getColumn("SubReportMapping", "SUBREPORT_ID"));
		sql.addSelectColumn(Column.getColumn("SubReportMapping", "REPORT_TITLE"));

		
		cri= new Criteria(Column.getColumn("SummaryMainReportDetails","MODULE_ID"),moduleId,0);
		if(parentId != null)
		{
			cri = cri.or(Column.getColumn("SummaryMainReportDetails","MODULE_ID"), parentId, 0);
		}
		sql.setCriteria(cri);
		return sql;
	}
	
	public Locale getLocale(Long userId) throws Exception{
		Locale locale = null;
		if(userId != null){
			locale = ResourcesUtil.getInstance().getLocale(userId);
		}else{
			// Without a user the JVM default locale is used.
			locale = Locale.getDefault();
		}
		return locale;
	}
	
	/**
	 * Doubles every backslash, so "a\b" becomes "a\\b". index always points past the last doubled
	 * pair, so the inserted and shifted backslashes are never doubled again. A null str throws, so
	 * callers must check for null first.
	 */
	public static String escapeBackslash(String str) {
	  StringBuffer s = new StringBuffer(str);
	  int index = 0;
	  for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '\\') {
	      // The scan resumes from index, not i, because each insert shifts the rest of the buffer
	      // one place right.
	      index = s.indexOf("\\", index);
	      if (index < 0)
	        break;
	      s.insert(index, '\\');
	      index = index + 2;
	    }
	  }

	  return s.toString();
	}
	
	public String escapeSpecialCharacters(String string){
		if(string != null){
			// Backslashes are escaped before quotes, so the backslash added in front of each quote
			// is not doubled. Example: a"b\c becomes a\"b\\c.
			string = escapeBackslash(string);
			// The replacement string is backslash plus quote; the backslash is escaped once for
			// Java and once for replaceAll.
			string = string.replaceAll("\"", "\\\\\"");
			
		}
		return string;
	}

    public boolean isOrgLogoEnabled() throws Exception {
		List tableName=new ArrayList(1);	 
		tableName.add("SDOrgDetail");
		
		// The flag is cached under "LOGOENABLED", tied to SDOrgDetail.
		Boolean logoEnabled = (Boolean)CacheManager.getCacheRepository().getFromCache("LOGOENABLED", tableName,true);
	    if(logoEnabled == null)
		{
    		SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("SDOrgDetail") );
	        sql.addSelectColumn( Column.getColumn("SDOrgDetail","*")); 
            DataObject dObject=DataAccessUtil.getInstance().get(sql);
            if(dObject.containsTable("SDOrgDetail")){
                Iterator it= dObject.getRows("SDOrgDetail");
                Row userRow=null;
	            if(it.hasNext())
				{
					userRow = (Row)it.next();
					// Only the text "true" enables the logo. Any other value caches FALSE.
					if("true".equals(userRow.get("DISPLAYLOGOINPO").toString()))
					{    			
						logoEnabled = true;
			            CacheManager.getCacheRepository().addToCache("LOGOENABLED", Boolean.TRUE,tableName);
					}
					else
					{
			    		CacheManager.getCacheRepository().addToCache("LOGOENABLED", Boolean.FALSE,tableName);
					}
				}
	    	}
		}
	    // With no SDOrgDetail row nothing is cached and false is returned, so the next call
	    // queries again.
	    if(logoEnabled == null)
		{
	    	return false;
		}
	    else
	    {
	    	return logoEnabled;
	    }
    }

    public Vector getAvailableModules(String reportTypeId) throws Exception
    {
    	Vector v = new Vector();
        
        SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("ReportModuleMapping") );
        sql.addSelectColumn( Column.getColumn("ReportModuleMapping","*")); 
         Column column= Column.getColumn("ReportModuleMapping","TYPE_ID");
        Criteria cri;
        // A null reportTypeId sets no criteria, so module ids of every mapping are returned as
        // strings, duplicates included.
        if(reportTypeId != null){
        	cri = new Criteria(column, reportTypeId, 0);
        	sql.setCriteria(cri);
	    }
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("ReportModuleMapping")){
            Iterator it= dObject.getRows("ReportModuleMapping");
            Row userRow=null;
            while(it.hasNext())
	       	{
    			userRow = (Row)it.next();
    			v.add(userRow.get("MODULE_ID").toString());
	       	}
        }
	    return v;
    }
    public String getFolderID(String reportId) throws Exception
    {
    	if(reportId != null)
    	{
    		// reportId must be numeric or new Long throws. A null id or an unknown report returns
    		// null.
    		HashMap report = (HashMap)ReportDataUtil.getInstance().getReports().get(new Long(reportId));
    		if(report != null)
    		{
    			return report.get("FOLDER_ID").toString();
    		}
    	}
    	return null;
    }
    
    
    
    public ArrayList getSubReportColumnIds(Long[] subreportIds) throws Exception
    {
    	ArrayList v = new ArrayList();
           
        SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("SubReportColumns") );
        sql.addSelectColumn( Column.getColumn("SubReportColumns","*")); 
         Column column= Column.getColumn("SubReportColumns","SUBREPORT_ID");
        Criteria cri= new Criteria(column,subreportIds,8);
        sql.setCriteria(cri);
        
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("SubReportColumns")){
            Iterator it= dObject.getRows("SubReportColumns");
            Row userRow=null;
            while(it.hasNext())
	       	{
    			userRow = (Row)it.next();
				v.add((Long)userRow.get("COLUMN_ID"));
	       	}
        }
        
    	return v;
    }

    public ArrayList getMainReportColumnIds(Long moduleId, boolean filterDisplayCols) throws Exception
    {
    	ArrayList v = new ArrayList();
         SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("Report_Modules") );
        sql.addSelectColumn( Column.getColumn("Report_Modules","*")); 
        Column column= Column.getColumn("Report_Modules","MODULE_ID");
        Criteria cri= new Criteria(column,moduleId,0);
        sql.setCriteria(cri);
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        String parentId = null;
        if(dObject.containsTable("Report_Modules")){
            Iterator it= dObject.getRows("Report_Modules");
            if(it.hasNext())
            { 
            	Row userRow = (Row)it.next();
            	Long tmp_id = (Long)userRow.get("PARENT_ID");
            	if(tmp_id != null)
            	{
            		parentId = tmp_id.toString();
            	}
            }
        }
    	// Collects the column ids of the summary main reports for this module or its parent.
    	sql= new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));
		sql.addSelectColumn( Column.getColumn("SummaryMainReportColumns","*")); 
		
		String[] bs={"REPORTID"};
		String[] rf={"REPORTID"};
		Join join1=new Join("SummaryMainReportDetails", "SummaryMainReportColumns", bs,rf,2);
		sql.addJoin(join1);
		column= Column.getColumn("SummaryMainReportDetails","MODULE_ID");
		cri= new Criteria(column,moduleId,0);
		if(parentId != null)
		{
			cri = cri.or(column, parentId, 0);
		}

		// Restricts the result to columns whose DISPLAY_STATUS is true.
		if(filterDisplayCols){
		    String[] bs1={"COLUMN_ID"};
		    String[] rf1={"COLUMN_ID"};
		    Join join2=new Join("SummaryMainReportColumns", "ReportColumnDetails", bs1,rf1,2);
		    sql.addJoin(join2);
		    column = Column.getColumn("ReportColumnDetails","DISPLAY_STATUS");
            cri = cri.and(column, Boolean.TRUE, 0);
		}
		
		sql.setCriteria(cri);
		RelationalAPI.getInstance().getSelectSQL(sql);

		dObject=DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("SummaryMainReportColumns")){
            Iterator it= dObject.getRows("SummaryMainReportColumns");
            Row userRow=null;
            while(it.hasNext())
	       	{
    			userRow = (Row)it.next();
				v.add((Long)userRow.get("COLUMN_ID"));
	       	}
        }
        
    	return v;
    }
       
    public HashMap getSummaryColumnTableDetails(ArrayList colIds,Long moduleId,Locale locale) throws Exception
    {
    
        DataObject dObject= getModuleNames();
    	Long parentId = null;
        if(dObject.containsTable("Report_Modules")){
        	Criteria cri= new Criteria(Column.getColumn("Report_Modules","MODULE_ID"),moduleId,0);
            Iterator it= dObject.getRows("Report_Modules",cri);
            if(it.hasNext()){ 
                Row userRow=(Row)it.next();
                parentId = (Long)userRow.get("PARENT_ID");
                if(parentId != null)
                {
                	// Column details are always read under the parent module when one exists, and
                	// getSubModule is queried with that id.
                	moduleId = parentId;
                }
            }
        }
    	DataObject dObj = getAllReportColumnDetails(moduleId);
    	Criteria cri = null;
    	for(Object id: colIds){
    		if(cri != null){
    			cri = cri.or(Column.getColumn("ReportColumnDetails","COLUMN_ID"), id, 0);
    		}else{
    			cri = new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"), id, 0);
    		}
    	}

        Iterator it= dObj.getRows("ReportColumnDetails",cri);
        
       	HashMap data=new LinkedHashMap();
        Row row=null,srow=null,dataType=null;
        Long colId=null;
    	TableColumn tc=null;
    	
        DataObject rDataType = ReportDataUtil.getInstance().getReportDataTypes();
    	SDResourceBundle bnd = new SDResourceBundle(locale);
    	int bytesize=getColumnDisplayNameSize();
        while(it.hasNext()){
            row=(Row)it.next();
            // getSubModule must return a row for every SUBMODULE_ID here, or the next line throws.
            srow=getSubModule(moduleId, (Long)row.get("SUBMODULE_ID"));
            colId=(Long)row.get("COLUMN_ID");
            tc=new TableColumn();
           	tc.tableName=(String)srow.get("TABLE_NAME");
           	tc.tableAlias=(String)srow.get("TABLE_ALIAS");
           	tc.columnName=row.get("COLUMN_NAME").toString();
            tc.displayName=row.get("DISPLAY_NAME").toString();
            tc.apiDisplayName=row.get("APIDISPLAY_NAME")== null ? null :row.get("APIDISPLAY_NAME").toString();
            if(row.get("COLUMN_ALIAS") != null)
            {
            	tc.columnAlias=row.get("COLUMN_ALIAS").toString();
            }
            else
            {
            	tc.columnAlias=tc.columnName;
            }
            try
            {
            	// If the bundle lookup fails, the raw name is used with its quotes and dollar
            	// signs removed.
            	tc.displayName = bnd.getString(tc.displayName);	                	
            }
            catch(Exception e)
            {
            	tc.displayName =  tc.displayName.replaceAll("\"","");
            	// The dollar sign is escaped because replaceAll reads its pattern as a regex.
            	tc.displayName = tc.displayName.replaceAll("\\$","");
            }
            // The limit counts bytes in the platform default charset, not characters. With
            // bytesize 20, a 25-byte name keeps its first 17 bytes and gains "...", giving 20.
            if(tc.displayName.getBytes().length > bytesize)
            {
            	tc.displayName = new String(tc.displayName.getBytes(), 0, bytesize-3);
            	tc.displayName = tc.displayName.concat(ellipsis);
            }
            // Every DATA_TYPE must have an RDTDefinition row.
            dataType = rDataType.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"), (Long)row.get("DATA_TYPE"), 0));
            tc.dataType=dataType.get("TYPE_NAME").toString();
            // The map keeps the row order of ReportColumnDetails, keyed by COLUMN_ID.
            data.put(colId,tc);      
        }
    	
    	return data;
    }
    
    public HashMap getSubReportMappingDetails(Long subreportIds) throws Exception
    {
    	HashMap hash = new LinkedHashMap(2);
    	SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("SubReportMapping") );
    	// For MSP or SCP the query starts from SummaryMainReportDetails, so only sub-reports with
    	// a joined main report match.
    	if(ServiceDeskUtil.isMSPOrSCP()){
    	    sql = new SelectQueryImpl(Table.getTable("SummaryMainReportDetails")); 
    	    sql.addJoin(new Join("SummaryMainReportDetails", "SubReportMapping",new String[] { "REPORTID" },new String[] { "REPORT_ID" }, 2));
    	}
        sql.addSelectColumn( Column.getColumn("SubReportMapping","*")); 
        Column column= Column.getColumn("SubReportMapping","SUBREPORT_ID");
        Criteria cri= new Criteria(column,subreportIds,0);
        sql.setCriteria(cri);
        
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        
        if(dObject.containsTable("SubReportMapping")){
            Iterator it= dObject.getRows("SubReportMapping");
            Row userRow=null;
            // Only the first matching row is read, and its three columns must be non-null. With no
            // match the map stays empty.
            if(it.hasNext())
            {
            	userRow = (Row)it.next();
				hash.put("REPORT_TITLE", userRow.get("REPORT_TITLE").toString());
				hash.put("ICON_FILE", userRow.get("ICON_FILE").toString());
				hash.put("MAP2", userRow.get("MAP2").toString());
            }
        }
    	
    	return hash;
    }    

    public ArrayList getSubReportColumnIds(Long subreportIds) throws Exception
    {
        return getSubReportColumnIds(new Long[]{subreportIds});
    }

    public HashMap getColumnTableDetails(Long moduleId,ArrayList colIds,Locale locale) throws Exception
    {
        return getColumnTableDetails(moduleId, colIds.toArray(),locale);
    }
    public ArrayList<Long> getHrefColumnIDs(ArrayList scolids,Long moduleId) throws Exception {
	ArrayList<Long> colids = new ArrayList<Long>(); 
	try {
	    // The request metrics module never has link columns.
	    if(moduleId != null && moduleId.equals(getModuleIdByName("request.metrics.report"))){
		return colids;
	    }
	    DataObject dObject = getAllReportColumnDetails(moduleId);
	    Column column = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
	    Criteria cri=null;
		for (Object tid : scolids) {
			if (cri != null) {
				cri = cri.or(column, (Long) tid , 0);
			} else {
				cri = new Criteria(column, (Long) tid , 0);
			}
		}
		// Only columns whose HREFID matches this criterion are kept. An empty scolids leaves cri
		// null, so and() throws, and the catch returns the empty list.
		column = Column.getColumn("ReportColumnDetails", "HREFID");
		Criteria cri1 = new Criteria(column, null, 1);
		cri = cri.and(cri1);
		Iterator it = dObject.getRows("ReportColumnDetails", cri);
		Vector hrefids = new Vector();
		while (it.hasNext()) {
			hrefids.add(((Row) it.next()).get("HREFID"));
		}
		if (hrefids.size() > 0) {
			dObject = getHyperLinkConfiguration();
			if (dObject.containsTable("HyperlinkConfiguration")) {
				cri = null;
				for (Object id : hrefids) {
					if (cri != null) {
						cri = cri.or(Column.getColumn("HyperlinkConfiguration", "HREFID"),
								id, 0);
					} else {
						cri = new Criteria(Column.getColumn("HyperlinkConfiguration", "HREFID"), id, 0);
					}
				}
				
				it = dObject.getRows("HyperlinkConfiguration", cri);
				Row userRow = null;
				while (it.hasNext()) {
					userRow = (Row) it.next();
					// addColumn fills colids from each link URL.
					addColumn(((String) userRow.get("URL")), colids);
				}
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return colids;
    }
  
  public String getLinkURL(Long hrefId) throws Exception{
    DataObject dObject = getHyperLinkConfiguration();
	Row row = dObject.getRow("HyperlinkConfiguration", new Criteria(Column.getColumn("HyperlinkConfiguration", "HREFID"), hrefId, 0));
	String url = null;
	// Returns null when no configuration has this HREFID.
	if(row != null){
		url = (String)(String)row.get("URL");
	}
	return url;
  }
}
