package com.adventnet.servicedesk.reports.utils;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.sdpswissql.LongToDateParser;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ReportUtil
{
    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

    static String ID="id";

    /**
     * Three characters long, matching the bytesize-3 cut in getColumnTableDetails.
     */
    private String ellipsis = "...";

    /**
     * Returns the HyperlinkConfiguration rows with their $F{...} placeholders resolved. The result
     * is cached under REPORT_LINK_CONFIG, so the rewrite runs only on a cache miss.
     */
    private DataObject getHyperLinkConfiguration()throws Exception
    {
        // getting cached
        DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("REPORT_LINK_CONFIG",new ArrayList(),true);
        if(dObj == null)
        {
            // get all HyperlinkConfiguration table row from db
            dObj = DataAccessUtil.getInstance().get("HyperlinkConfiguration",(Criteria)null);
            logger.log(Level.FINE, "Report :: HyperLinkConfiguration dObj ---> {0}", dObj);
            // get all 'ReportColumnDetails:column_id:' PATTERN rows from db
            Criteria c = new Criteria(Column.getColumn("UVHValues", "GENVALUES"), 100000000, 7 );
            c = c.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"),"ReportColumnDetails:column_id:*",2));
            DataObject dobj1 = DataAccessUtil.getInstance().get("UVHValues", c);
            // Rows are keyed by their full PATTERN string. If two rows share a pattern, the last
            // one read wins.
            HashMap<String, Row> genValuesMap = new HashMap<>();
            // store rows into a map with PATTERN string as key
            if(dobj1.containsTable("UVHValues")){
            	Iterator dobj1Iterator=dobj1.getRows("UVHValues");
            	while(dobj1Iterator.hasNext()){
            		Row row=(Row)dobj1Iterator.next();
            		genValuesMap.put(row.getString("PATTERN"),row);
            	}
            }
            Iterator itr = dObj.getRows("HyperlinkConfiguration");
            while(itr.hasNext())
            {
                Row row = (Row)itr.next();
                String url = (String)row.get("URL");
                String newURL = "";

                // Each pass copies the text up to and including "$F{" into newURL, then takes the
                // id up to the next "}". A placeholder with no closing brace makes indexOf return
                // -1, and substring then throws StringIndexOutOfBoundsException. A null URL throws
                // before the loop starts.
                int indexs = url.indexOf("$F{");
                int indexe = -1;
                while(indexs >=0)
                {
                    newURL = newURL+url.substring(0,indexs+3);
                    url = url.substring(indexs+3);
                    indexe = url.indexOf("}");
                    String colId = url.substring(0,indexe);
                    logger.log(Level.FINE, "Report :: colId-111 ---> {0}", colId);
                    // Only ids carrying the ReportColumnDetails:column_id: pattern are rewritten.
                    // Example: if a UVHValues row whose PATTERN equals the whole id has GENVALUES
                    // 301, then $F{ReportColumnDetails:column_id:5} becomes $F{301}. Ids with no
                    // matching row, and all other ids, are kept exactly as written.
                    if(colId.startsWith("ReportColumnDetails:column_id:"))
                    {
                        // get the row having PATTERN as in colId string from map and put GENVALUES in colId string.
                        // eg replacing the string ReportColumnDetails:column_id: from colId into the corresponding GENVALUES;
            			// constructing back the URL in the form of $F{actualID}
                            Row genValue=genValuesMap.get(colId);
                            if(genValue!=null){
                        		colId=String.valueOf((Object)genValue.get("GENVALUES"));
                    		}
                        }
                    newURL = newURL+colId;
                    // The remainder keeps its leading "}", so the closing brace is copied with the
                    // following text, either on the next pass or by the final append.
                    url = url.substring(indexe);
                    indexs = url.indexOf("$F{");
                }
                newURL = newURL+url;
                row.set("URL",newURL);
                dObj.updateRow(row);
            }
            logger.log(Level.FINE, "Report :: Updated dObj-111 ---> {0}", dObj);
            // Stored with an empty table list.
            CacheManager.getCacheRepository().addToCache("REPORT_LINK_CONFIG",dObj,new ArrayList());
        }
        return dObj;
    }

    private void addColumn(String url,ArrayList colids)throws Exception
    {
        int indexs = url.indexOf("$F{");
        while(indexs >=0)
        {
            // The search for "}" starts at the placeholder. Without a closing brace, indexe is -1
            // and substring throws.
            int indexe = url.indexOf("}",indexs);
            String colId = url.substring(indexs+3,indexe);
            if(!colids.contains(colId.trim()))
            {
                // Every placeholder must hold a plain decimal id with no surrounding spaces,
                // because new Long throws NumberFormatException otherwise. This means URLs need
                // their pattern ids already resolved, as getHyperLinkConfiguration does.
                colids.add(new Long(colId));
            }
            // The remainder keeps its leading "}", so the next "$F{" search starts past the id
            // just read.
            url = url.substring(indexe);
            indexs = url.indexOf("$F{");
        }
    }

    public String parseReportQuery(Long userId,String query)
    {
        return query;
    }

    /**
     * Returns TableColumn details keyed by COLUMN_ID, in the order the rows are read. Only rows
     * whose COLUMN_ID equals one of colIds are included, since the criteria are OR-ed together.
     */
    public HashMap getColumnTableDetails(Long moduleId,Object[] colIds,Locale locale) throws Exception
    {
        DataObject dObj = getAllReportColumnDetails(moduleId);
        Criteria cri = null;
        for (Object id : colIds) {
            if (cri != null) {
                cri = cri.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), id, 0);
            } else {
                cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), id, 0);
            }
        }
        Iterator it = dObj.getRows("ReportColumnDetails",cri);

        HashMap data = new LinkedHashMap();
        Row row = null,srow=null,dataType=null;
        Long colId = null;
        TableColumn tc=null;

        DataObject rDataType = ReportDataUtil.getInstance().getReportDataTypes();
        SDResourceBundle bnd = new SDResourceBundle(locale);
        int bytesize=getColumnDisplayNameSize();
        while(it.hasNext())
        {
           row = (Row)it.next();
           srow =getSubModule(moduleId,(Long)row.get("SUBMODULE_ID"));
           colId = (Long)row.get("COLUMN_ID");
           tc = new TableColumn();
           tc.tableName = (String)srow.get("TABLE_NAME");
           tc.tableAlias =(String)srow.get("TABLE_ALIAS");
           tc.columnName = row.get("COLUMN_NAME").toString();
           tc.displayName = row.get("DISPLAY_NAME").toString();
           tc.apiDisplayName=row.get("APIDISPLAY_NAME")==null ? null : row.get("APIDISPLAY_NAME").toString();
           if(row.get("COLUMN_ALIAS") != null){
               tc.columnAlias = row.get("COLUMN_ALIAS").toString();
           }
           else{
               // Falls back to the column name when no alias is stored.
               tc.columnAlias = tc.columnName;
           }
           // DISPLAY_NAME is first treated as a resource key. If the lookup fails, the raw text is
           // kept with quotes and dollar signs removed; "\\$" escapes the regex end anchor.
           try{
            tc.displayName = bnd.getString(tc.displayName);
           }
           catch(Exception e2){
               tc.displayName = modifyAdditionalField(tc.displayName);
               tc.displayName= tc.displayName.replaceAll("\"", "");  
               tc.displayName= tc.displayName.replaceAll("\\$", "");  
           }
           // The limit is in bytes of the platform default charset, not in characters. Example
           // with bytesize 20: a 25-byte name keeps its first 17 bytes and gains "...", giving 20.
           // bytesize must be at least 3, or the length passed to new String is negative and
           // throws.
           if(tc.displayName.getBytes().length > bytesize){
               tc.displayName=new String(tc.displayName.getBytes(), 0, bytesize-3);
               tc.displayName=tc.displayName.concat(ellipsis);
           }
           // Every DATA_TYPE must have a matching RDTDefinition row, or the get on the next line
           // fails.
           dataType = rDataType.getRow("RDTDefinition",new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"),(Long)row.get("DATA_TYPE"),0));
           tc.dataType = dataType.get("TYPE_NAME").toString();
           data.put(colId,tc);
        }
        return data;
    }

    /**
     * A null value becomes the string "-1".
     */
    public static String replaceNullValue(Object str){
		if(str == null){
			return "-1";
		}
		return str.toString();
	}

    /**
     * Converts a byte count to a size string using 1024 steps. KB and MB use integer division, so
     * 1536 gives "1 KB" and 3000000 gives "2 MB". Only GB keeps decimals. Zero or negative input
     * gives "0 b".
     */
    public static String convert(long data) throws Exception {
        String cdata = "0 b";
        if (data > 0) {
            if (data < (1024)) {
                cdata = data + " b";
            } else if (data >= (1024) && data < (1024 * 1024)) {
                data = data / 1024;
                cdata = data + " KB";
            } else if (data >= (1024 * 1024) && data < (1024 * 1024 * 1024)) {
                data = data / (1024 * 1024);
                cdata = data + " MB";
            } else {
                // The .0 forces floating division, so 1610612736 gives 1.5 before formatting.
                double newData = data / (1024 * 1024 * 1024.0);
                cdata = DoubleFormat.format(new Double(newData), ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed(),DefaultReportCustomizer.getMinPrecision()) + " GB";
            }
        }
        return cdata;
    }
    public DataObject getSettingsColumnSize() throws Exception
    {
        String cacheKey = "REPORT_CUSTOM_SETTINGS_DO";
        DataObject result= null;
        List tables = new ArrayList();
        tables.add("CustomReportSettings");
        result = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheKey);
        if(result == null)
        {
            SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("CustomReportSettings"));
            sql.addSelectColumn(Column.getColumn("CustomReportSettings","*"));
            result = DataAccessUtil.getInstance().get(sql);
            // Cached together with the CustomReportSettings table name.
            CacheManager.getCacheRepository().addToCache(cacheKey, result, tables);
        }
        return result;
    }
    public static void addSuccessMessage(HttpServletRequest request, String message)
    {
        try {
            // If the bundle lookup fails, the message is stored without the success prefix.
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") + message;
        } catch (Exception e) {
        	e.printStackTrace();
        }

        request.setAttribute("operation_success", message);
    }
    public boolean clearReportCache(File dir)
    {
        try{
            String logStr = "Going to clear report cache directory.  Directory to be deleted : " + dir.toString();
            // A system log entry is written before the directory is removed. Any exception returns
            // false instead of propagating.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", logStr, "", 2, 2);
            return ServiceDeskUtil.getInstance().clearReportCache(dir);
        }
        catch(Exception e){
           logger.log(Level.SEVERE, "Report :: Exception while clearing report cache directory : ", e);
        }
        return false;
    }

    public CVTableModel getTableModel(SelectQuery sqImpl)throws Exception{
        CVTableModel model = null;
        CustomViewManager cvMgr =ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData=cvMgr.getData(new CustomViewRequest(sqImpl));
        model=(CVTableModel)viewData.getModel();
        return model;
    }

    public SelectQueryImpl getReportItemsQuery(String reportType,Long folderID, Long userId) throws Exception {
        try{
            Table tbl = new Table("CustomReport_Details");
            SelectQueryImpl sqi = new SelectQueryImpl(tbl);
            Column col1 = new Column("CustomReport_Details", "REPORTID","Report ID");
            sqi.addSelectColumn(col1);
            Column col2 = new Column("CustomReport_Details", "REPORTTYPE_ID","ReportType ID");
            sqi.addSelectColumn(col2);
            Column col3 = new Column("CustomReport_Details", "REPORT_NAME","Name");
            sqi.addSelectColumn(col3);
            Column col4 = new Column("CustomReport_Details", "REPORT_DESC","Description");
            sqi.addSelectColumn(col4);
            Column col5 = new Column("CustomReport_Folder", "FOLDER_NAME","Folder");
            sqi.addSelectColumn(col5);
            Column col6 = new Column("CustomReport_Details", "IS_PUBLIC","Public report");
            sqi.addSelectColumn(col6);
            Column col7 = new Column("SDUser", "USERID","OwnerID");
            sqi.addSelectColumn(col7);
            Column col8 = new Column("AaaUser", "FIRST_NAME","Owner");
            sqi.addSelectColumn(col8);
            SortColumn sc = new SortColumn(new Column("CustomReport_Folder", "FOLDER_ID"), false);
            sqi.addSortColumn(sc);
            sc = new SortColumn(new Column("CustomReport_Details", "REPORTID","Report ID"), true);
            sqi.addSortColumn(sc);

            String[] baseTblCol1 = {"FOLDER_ID"};
            String[] refTblCol1 = {"FOLDER_ID"};
            Join join1 = new Join("CustomReport_Details", "CustomReport_Folder", baseTblCol1, refTblCol1, 1);

            sqi.addJoin(join1);
            String[] baseTblCol4 = {"OWNERID"};
            String[] refTblCol4 = {"USERID"};
            Join join4 = new Join("CustomReport_Details", "SDUser", baseTblCol4, refTblCol4, 1);
            sqi.addJoin(join4);

            String[] baseTblCol5 = {"USERID"};
            String[] refTblCol5 = {"USER_ID"};
            Join join5 = new Join("SDUser", "AaaUser", baseTblCol5, refTblCol5, 1);
            sqi.addJoin(join5);

            Column col2x = null;
            Criteria criteria1=null;

            // A null folder or -1 means every folder.
            if((folderID != null) && (! new Long(-1).equals(folderID))){
                col2x = Column.getColumn("CustomReport_Details", "FOLDER_ID");
                criteria1 = new Criteria(col2x, folderID, 0);
            }
            // The user sees reports they own, public reports, and reports owned by "-1". The two
            // branches build the same OR, and the second one ANDs it with the folder filter.
            if(userId != null){
                Column col3x = new Column("CustomReport_Details", "OWNERID");
                Criteria criteria3 = new Criteria(col3x, userId, 0);
                Column col6x = Column.getColumn("CustomReport_Details", "IS_PUBLIC");
                Criteria criteria4 = new Criteria(col6x, Boolean.TRUE, 0);
                Column col3y = new Column("CustomReport_Details", "OWNERID");
                Criteria criteria5 = new Criteria(col3y, "-1", 0);
                if(criteria1 !=null){
                    criteria3=criteria3.or(criteria4);
                    criteria3=criteria3.or(criteria5);
                    criteria1 = criteria1.and(criteria3);
                }else{
                    criteria3=criteria3.or(criteria5);
                    criteria1=criteria3.or(criteria4);
                }
            }
            if(reportType!=null){
                Column col6x = new Column("CustomReport_Details", "REPORTTYPE_ID");
                Criteria criteria6 = new Criteria(col6x, reportType, 0);
                criteria1 = criteria1 == null ? criteria6 : criteria1.and(criteria6);
            }
            logger.log(Level.FINE, "Report :: Criteria to be excluded for modules : {0}", criteria1);
            sqi.setCriteria(criteria1);
            // This must run after setCriteria, which would otherwise replace whatever criteria it
            // adds.
            MDHSettings.getInstance().updateHelpdeskCriteria(sqi);
            return sqi;
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    public SelectQueryImpl getScheduleSelectQuery(Long ownerId) throws Exception {

        Table tbl = Table.getTable("ReportScheduleTask");
        SelectQueryImpl sqi = new SelectQueryImpl(tbl);

        // Admins and report config admins see every schedule; everyone else sees only the tasks
        // they own.
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")){
            //Apply criteria only if user is neither SDAdmin nor ReportConfigAdmin
            Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), ownerId, 0);
            sqi.setCriteria(cri);
        }
        Range range = new Range(1 , -1);
        sqi.setRange(range);

        String[] baseTblCol = {"TASKID"};

        String[] refTblCol = {"TASKID"};

        Join join = new Join("ReportScheduleTask", "ReportScheduleMapping", baseTblCol, refTblCol, 2);

        String[] baseTblCol1 = {"REPORTID"};

        String[] refTblCol1 ={"REPORTID"};

        Join join1 = new Join("ReportScheduleMapping", "CustomReport_Details", baseTblCol1, refTblCol1, 2);

        String[] baseTblCol2 = {"OWNERID"};

        String[] refTblCol2 = {"USERID"};

        Join join2 = new Join("ReportScheduleTask","SDUser", baseTblCol2, refTblCol2, 2);

        String[] baseTblCol3 = {"USERID"};

        String[] refTblCol3 = {"USER_ID"};

        Join join3 = new Join("SDUser", "AaaUser", baseTblCol3, refTblCol3, 2);

        String[] tblCol4 = {"TASKID"};
        Join join4 = new Join("ReportScheduleTask","ReportToScheduleAPIMapping", tblCol4,tblCol4, 2);

        String[] tblCol5 = {"SCHEDULE_ID"};
        Join join5 = new Join("ReportToScheduleAPIMapping","Task_Input",tblCol5,tblCol5, 2);

        
        sqi.addJoin(join);
        sqi.addJoin(join1);
        sqi.addJoin(join2);
        sqi.addJoin(join3);
        sqi.addJoin(join4);
        sqi.addJoin(join5);


        sqi.addSelectColumn(new Column("CustomReport_Details","REPORT_NAME","Report Name"));
        sqi.addSelectColumn(new Column("CustomReport_Details","REPORTTYPE_ID","Report Type ID"));
        sqi.addSelectColumn(new Column("CustomReport_Details","REPORTID"));
        sqi.addSelectColumn(new Column("AaaUser", "FIRST_NAME","Owner"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","REPORT_TYPE","Report Type"));
        sqi.addSelectColumn(new Column("ReportScheduleMapping","REPORTID","Report Id"));
        sqi.addSelectColumn(new Column("Task_Input","SCHEDULE_TIME","Start Time"));
        sqi.addSelectColumn(new Column("Task_Input","ADMIN_STATUS"));
        sqi.addSelectColumn(new Column("Task_Input","EXECUTION_FINISH_TIME","End Time"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","MAILID","Send To"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","TASKID",ID));
        sqi.addSelectColumn(new Column("ReportToScheduleAPIMapping","SCHEDULE_ID","Schedule ID"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","OWNERID"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","SUBJECT"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","MESSAGE"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","SCHEDULELOCATION"));


        return sqi;
    }

    /**
     * Only the text from the first "where" onward is rewritten; the select list is returned
     * untouched. A query with no "where" comes back unchanged.
     */
    public static String parseDateCriteriaColumns(String sqlQuery,String dbVendor) throws Exception {
        // search for the where index
        StringUtil stUtil = StringUtil.getInstance();
        int index = stUtil.getIndex(sqlQuery,"where","first","start");
        if(index < 0){
            return sqlQuery;
        }
        String beforeWhile = sqlQuery.substring(0,index);
        String afterWhile = sqlQuery.substring(index,sqlQuery.length());
        StringBuffer sql = new StringBuffer(afterWhile.toString());

        // search for 'datetolong' in sql query
        // if found and the function is not closed properly, throw an error

        index = stUtil.getIndex(sql.toString(),"datetolong","first","start");
        while(index > 0){
            int sindex = sql.indexOf("(",index);
            int eindex = sql.indexOf(")",index);
            if((sindex < 0 && eindex < 0) ){
                break;
            }
            // "(" and ")" must both follow the function name, otherwise the call is rejected.
            if((sindex > index) && (index < eindex)){
            	StringBuffer dateString = new StringBuffer(sql.substring(sindex,eindex+1));
                String date = null;
                try{
                    // The date is the text between the first and last single quote. If the quotes
                    // are missing, substring throws and the error is reported as a syntax error.
                    date = dateString.substring(dateString.indexOf("'") + 1,dateString.lastIndexOf("'")).trim();
                }catch(Exception e){
                    throw new Exception("Syntax error : near "+dateString );
                }
                if(date != null){
                    // Formats are tried from longest to shortest. DateFormat.parse(String) accepts
                    // trailing text, so a shorter pattern tried first would silently drop the time
                    // part.
                    String[] formats={"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm","yyyy-MM-dd HH","yyyy-MM-dd"};
                    for(int i=0;i<4;i++){
                        try
                        {
                            SimpleDateFormat dObj = new SimpleDateFormat(formats[i]);
                            long longDate = dObj.parse(date).getTime();
                            // Dates before the epoch give a negative value and are rejected.
                            if(longDate < 0){
                                throw new Exception("Invalid Date Format : date criteria format should be 'yyyy-MM-dd HH:mm:ss'");
                            }
                            // The whole call, from the function name through ")", is replaced by
                            // epoch milliseconds parsed in the default time zone. The rewritten
                            // text no longer contains datetolong, so the loop moves on to the next
                            // call.
                            sql.replace(index,eindex + 1,new Long(longDate).toString());
                            break;
                        }catch(ParseException pe){
                            if(i==3){
                                throw new Exception(pe.getMessage()+" and date criteria format should be \n'yyyy-MM-dd HH:mm:ss' [OR] \n'yyyy-MM-dd HH:mm' [OR] \n'yyyy-MM-dd HH' [OR] \n'yyyy-MM-dd'");
                            }
                            continue;
                        }catch(Exception e){
                            throw new Exception("Date format error : "+e.getMessage()+" and date criteria format should be 'yyyy-MM-dd HH:mm:ss'");
                        }
                    }
                }
            }else{
                throw new Exception("Syntax error : function LONGTODATE not closed properly!");
            }
            index = stUtil.getIndex(sql.toString(),"datetolong","first","start");
        }
        return beforeWhile+sql.toString();
    }

    /**
     * Rejoins a LONGTODATE column that a comma split broke in two: a piece with LONGTODATE and no
     * ")" is joined to the next one. Example: "LONGTODATE(a" and " 'fmt')" become "LONGTODATE(a,
     * 'fmt')". If such a piece comes last, it is dropped.
     */
    private static String[] mergeDateColumns(String[] columns) throws Exception {
        Vector cols = new Vector();
        int size = 0;
        size = columns.length;
        for(int i = 0;i<size;i++){
            if((columns[i].trim().indexOf("LONGTODATE")>=0) && (columns[i].trim().lastIndexOf(")") == -1) ){
                i++;
                if(i<size){
                    cols.add(columns[i-1]+","+columns[i]);
                }
            }else{
                cols.add(columns[i]);
            }
        }
        size = cols.size();
        String[] tmpCols = new String[size];
        for(int i=0;i<size;i++){
            tmpCols[i] = (String)cols.get(i);
        }
        return(tmpCols);
    }

    public static Properties parseDateColumns(String sql) throws Exception{
        SelectQueryStatement statement = (SelectQueryStatement) (Object) new SwisSQLAPI(sql).parse();
        LongToDateParser longToDateParser = new LongToDateParser(statement);
        Vector date_columns = longToDateParser.getDateColumnIndex();
        Hashtable date_formats = longToDateParser.getDateColumnFormat();
        sql = longToDateParser.statement.toString();
        // Stripping the name case-insensitively leaves the argument in its parentheses, so the
        // column is still valid SQL.
        sql = sql.replaceAll("(?i)LONGTODATE", "");

        Properties prop = new Properties();
        prop.put("SQL", sql);
        prop.put("DATE_FUNCTION_CI", date_columns);

        // DATE_FORMAT is set only when formats were found, so readers must allow it to be absent.
        // The values stored here are a Vector and a Hashtable, not Strings.
        if(!date_formats.isEmpty())
            prop.put("DATE_FORMAT", date_formats);

        return prop;

    }
    
}
