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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportUtil {

    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());
    
    /**
     * Returns displayable columns of the module's many-to-one submodules, with translated names.
     * Filters restrict the result to the named data types; null means no type restriction.
     */
    public DataObject getColumnDetails(Long mid, String[] filters, Locale locale, String forPage) throws Exception {
        DataObject dObject = getAllReportColumnDetails(mid);
        Column column = Column.getColumn("ReportColumnDetails", "SUBMODULE_ID");
        DataObject dObj = getSubModules(mid, (ArrayList) null);
        Criteria cri = null;
        if (dObj.containsTable("ReportSubModules")) {
            ArrayList<Long> list = new ArrayList<Long>(dObj.size("ReportSubModules"));
            // Only submodules whose ONE2MANYRELATION is false contribute columns. Their ids are
            // OR-ed into one criteria.
            Criteria submc = new Criteria(Column.getColumn("ReportSubModules", "ONE2MANYRELATION"), Boolean.FALSE, 0);
            for (Iterator it = dObj.getRows("ReportSubModules", submc);
                    it.hasNext();) {
                list.add((Long) ((Row) it.next()).get("SUBMODULE_ID"));
            }
           
            for (Long tsmid : list) {
                if (cri != null) {
                    cri = cri.or(column, tsmid, 0);
                } else {
                    cri = new Criteria(column, tsmid, 0);
                }
            }
        }

        if (filters != null) {
            Column column2 = Column.getColumn("ReportColumnDetails", "DATA_TYPE");
            cri = cri.and(column2, getDataTypeIds(filters).toArray(), 8);
        }

        // Both overloads also require DISPLAY_STATUS true and MAP2SUBMODULE equal to -1.
        column = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");
        cri = cri.and(column, true, 0);

        column = Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE");
        cri = cri.and(column, new Long(-1), 0);

        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
        String colId = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        for (Iterator it = dObject.getRows("ReportColumnDetails", cri); it.hasNext();) {
            // Rows are cloned so that setting DISPLAY_NAME does not alter the rows held by
            // dObject.
            Row userRow = (Row) ((Row) it.next()).clone();
            colId = userRow.get("COLUMN_ID").toString();
            disp_name = userRow.get("DISPLAY_NAME").toString();
            // The display name is first used as a resource key. If the lookup throws,
            // modifyAdditionalField is used instead.
            try {
                disp_name = bnd.getString(disp_name);
            } catch (Exception e) {
                disp_name = modifyAdditionalField(disp_name);
            }
            userRow.set("DISPLAY_NAME", disp_name);
            filteredCols.addRow(userRow);
        }

        return filteredCols;
    }
    
    /**
     * Returns COLUMN_ID text mapped to the translated display name, limited to the given ids. A
     * repeated id keeps the last name.
     */
    public HashMap getColumnDetails(Long moduleId, List columnIds, String[] filters, Locale locale) throws Exception {
        DataObject dObject = getAllReportColumnDetails(moduleId);

        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), 8);

        if (filters != null) {
            Column column = Column.getColumn("ReportColumnDetails", "DATA_TYPE");
            cri = cri.and(column, getDataTypeIds(filters).toArray(), 8);
        }

        Column column = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");
        cri = cri.and(column, true, 0);

        column = Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE");
        cri = cri.and(column, new Long(-1), 0);

        HashMap filteredCols = new HashMap();
        String colId = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        for (Iterator it = dObject.getRows("ReportColumnDetails", cri); it.hasNext();) {
            Row userRow = (Row) ((Row) it.next()).clone();
            colId = userRow.get("COLUMN_ID").toString();
            disp_name = userRow.get("DISPLAY_NAME").toString();
            try {
                disp_name = bnd.getString(disp_name);
            } catch (Exception e) {
                disp_name = modifyAdditionalField(disp_name);
            }
            filteredCols.put(colId, disp_name);
        }

        return filteredCols;
    }

        
    /**
     * The first call loads the whole RDTDefinition table into the cache. Later calls read the
     * stored copy, so table edits appear only after the entry is removed.
     */
    public DataObject getAllDataTypes() throws Exception {
        DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATA_TYPE", new ArrayList(), true);
        if (dObject == null) {
            dObject = DataAccessUtil.getInstance().get("RDTDefinition", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATA_TYPE", dObject, new ArrayList());
        }
        return dObject;
    }

    /**
     * A null filters value returns every type id.
     */
    public ArrayList getDataTypeIds(String[] filters) throws Exception {
        DataObject dObject = getAllDataTypes();
        Criteria cri = null;
        if (filters != null) {
            cri = new Criteria(Column.getColumn("RDTDefinition", "TYPE_NAME"), filters, 8);
        }
        Iterator it = dObject.getRows("RDTDefinition", cri);
        ArrayList list = new ArrayList();
        while (it.hasNext()) {
            list.add((Long) ((Row) it.next()).get("TYPE_ID"));
        }

        return list;
    }

    /**
     * Expects the id to exist in RDTDefinition; an unknown id fails on the null row.
     */
    public String getDataType(Long dataTypeId) throws Exception {
        DataObject dObject = getAllDataTypes();
        Row row = dObject.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"), dataTypeId, 0));
        return (String) row.get("TYPE_NAME");
    }

    /**
     * Uses the same load-once cache pattern. Returns null when no width is stored for the display
     * name.
     */
    public Integer getCustomSQLColumnWidth(String displayName) throws Exception {
        DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("CUSTOM_SQL_COLUMN_WIDTH", new ArrayList(), true);
        if (dObject == null) {
            dObject = DataAccessUtil.getInstance().get("SRColumnSettings", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("CUSTOM_SQL_COLUMN_WIDTH", dObject, new ArrayList());
        }
        Row row = dObject.getRow("SRColumnSettings", new Criteria(Column.getColumn("SRColumnSettings", "DISPLAY_NAME"), displayName, 0, false));
        if(row != null) {
            return (Integer) row.get("WIDTH");
        }
        return null;
    }

    /**
     * Uses the same load-once cache pattern. Expects the id to exist.
     */
    public String getDateFilterTypeName(int dateFilterTypeID) throws Exception {
        DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATE_FILTER_TYPE", new ArrayList(), true);
        if (dObject == null) {
            dObject = DataAccessUtil.getInstance().get("CustomReportTimeChoice", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATE_FILTER_TYPE", dObject, new ArrayList());
        }
        Row row = dObject.getRow("CustomReportTimeChoice", new Criteria(Column.getColumn("CustomReportTimeChoice", "TIME_CHOICEID"), Integer.valueOf(dateFilterTypeID), 0));
        return (String) row.get("TIME_CHOICE");
    }
    
    /**
     * The date must be "year-month-day" text. With convertToServerTimeZone, the input is read in
     * the user's zone and converted to the JVM default zone; otherwise the direction is reversed.
     * On any failure the map is returned empty, so callers must check for the keys.
     */
    public HashMap convertTimeForZone(String date, int hourOfDay, int minute, Long userId, boolean convertToServerTimeZone) {
        HashMap modifiedDate = new HashMap();
        try {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
            GregorianCalendar gC1 = null;
            GregorianCalendar gC2 = null;
            if(convertToServerTimeZone) {
                gC1 = new GregorianCalendar(stm);
                gC2 = new GregorianCalendar();
            }
            else {
                gC1 = new GregorianCalendar();
                gC2 = new GregorianCalendar(stm);
            }

            String[] temp = date.split("-");
            int year = Integer.parseInt(temp[0]);
            // Calendar months are zero-based, so a month of 3 becomes index 2. It is shifted back
            // by one when the result is formatted below.
            int month = Integer.parseInt(temp[1]) - 1;
            int day = Integer.parseInt(temp[2]);
            // This set call leaves seconds and milliseconds at the current time's values.
            gC1.set(year, month, day, hourOfDay, minute);
            gC2.setTimeInMillis(gC1.getTimeInMillis());
            modifiedDate.put("modifiedtime", gC2);
            // The result is not zero-padded: month 3, day 5 is written as "-3-5".
            date = gC2.get(Calendar.YEAR) + "-" + (gC2.get(Calendar.MONTH) + 1) + "-" + gC2.get(Calendar.DAY_OF_MONTH);
            modifiedDate.put("modifieddate", date);
        } catch (Exception e) {
            logger.log(Level.INFO, "Report :: Exception while converting time for weekly schedule", e);
        }
        return modifiedDate;
    }
    
    /**
     * Here gC2 holds the source time and gC1 the converted one, which is the reverse of
     * convertTimeForZone. The hour and minute are applied to the current date in the source zone.
     */
    public HashMap convertTimeForWeeklySchedule(int weeklyHours, int weeklyMinutes, String[] daysOfWeek, Long userId, boolean convertToServerTimeZone) throws Exception {
        HashMap convertedWeeklyTime = new HashMap();
        try {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);

            GregorianCalendar gC1 = null;
            GregorianCalendar gC2 = null;
            if(convertToServerTimeZone) {
                gC1 = new GregorianCalendar();
                gC2 = new GregorianCalendar(stm);
            }
            else {
                gC1 = new GregorianCalendar(stm);
                gC2 = new GregorianCalendar();
            }
            gC2.set(Calendar.HOUR_OF_DAY, weeklyHours);
            gC2.set(Calendar.MINUTE, weeklyMinutes);
            gC1.setTimeInMillis(gC2.getTimeInMillis());
            convertedWeeklyTime.put("modifiedtime", gC1);

            // The daysOfWeek array is rewritten in place and the same array is returned, with null
            // entries skipped. Days use Calendar numbering, 1 for Sunday to 7 for Saturday. The
            // day can shift: 01:00 on Monday (2) in a UTC+05:30 zone becomes Sunday (1) in UTC. If
            // parsing fails partway, the earlier entries have already been converted.
            for (int i = 0; i < daysOfWeek.length; i++) {
                if (daysOfWeek[i] != null) {
                    gC2.set(Calendar.DAY_OF_WEEK, Integer.parseInt(daysOfWeek[i]));
                    gC1.setTimeInMillis(gC2.getTimeInMillis());
                    daysOfWeek[i] = String.valueOf(gC1.get(Calendar.DAY_OF_WEEK));
                }
            }
            
            convertedWeeklyTime.put("modifieddays", daysOfWeek);
        } catch (Exception e) {
            logger.log(Level.INFO, "Report :: Exception while converting time for weekly schedule", e);
        }
        return convertedWeeklyTime;
    }

    /**
     * Joins RDTDefinition on TYPE_ID only so the date-type filter can be applied. The date filter
     * and column ids are combined with AND; when both are absent, all rows are returned.
     */
    public HashMap getFilterColumns(boolean filterDateColumn, String[] colids, Locale locale) throws Exception {
        HashMap hash = new LinkedHashMap();
        
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryFilterColumn"));

        Join join2 = new Join("QueryFilterColumn", "RDTDefinition", new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, 1);
        sql.addJoin(join2);

        Criteria cri = null;
        if (filterDateColumn) {
            Column column = Column.getColumn("RDTDefinition", "TYPE_NAME");
            cri = new Criteria(column, "java.util.Date", 0);
        }
        if (colids != null) {
            Column column = Column.getColumn("QueryFilterColumn", "COLUMN_ID");
            if (cri == null) {
                cri = new Criteria(column, colids, 8);
            } else {
                cri = cri.and(column, colids, 8);
            }
        }

        if (cri != null) {
            sql.setCriteria(cri);
        }

        sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "COLUMN_ID"));

        sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "ALIAS"));

        RelationalAPI.getInstance().getSelectSQL(sql);

        SDResourceBundle bnd = new SDResourceBundle(locale);
        String displayColumn = null;

        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("QueryFilterColumn")) {
            for (Iterator it = dObject.getRows("QueryFilterColumn"); it.hasNext();) {
                Row userRow = (Row) it.next();
                displayColumn = userRow.get("ALIAS").toString();
                // A failed lookup keeps the raw alias.
                try {
                    displayColumn = bnd.getString(displayColumn);
                } catch (Exception e) {
                }
                userRow.set("ALIAS", displayColumn);
                filteredCols.addRow(userRow);
            }
        }
        // Sorting happens after translation, so the order follows the localized labels. The
        // LinkedHashMap keeps that order.
        filteredCols.sortRows("QueryFilterColumn", new SortColumn[]{new SortColumn(new Column("QueryFilterColumn", "ALIAS"), true)});
        for (Iterator it = filteredCols.getRows("QueryFilterColumn"); it.hasNext();) {
            Row userRow = (Row) it.next();
            hash.put(userRow.get("COLUMN_ID"), userRow.get("ALIAS"));
        }
        return hash;
    }
    
    /**
     * Same as getFilterColumns, but over the CI filter table.
     */
    public HashMap getCIHistoryFilterColumns(boolean filterDateColumn, String[] colids, Locale locale) throws Exception {
        HashMap hash = new LinkedHashMap();
        
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIQueryFilterColumn"));

        Join join2 = new Join("CIQueryFilterColumn", "RDTDefinition", new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, 1);
        sql.addJoin(join2);

        Criteria cri = null;
        if (filterDateColumn) {
            Column column = Column.getColumn("RDTDefinition", "TYPE_NAME");
            cri = new Criteria(column, "java.util.Date", 0);
        }
        if (colids != null) {
            Column column = Column.getColumn("CIQueryFilterColumn", "COLUMN_ID");
            if (cri == null) {
                cri = new Criteria(column, colids, 8);
            } else {
                cri = cri.and(column, colids, 8);
            }
        }

        if (cri != null) {
            sql.setCriteria(cri);
        }

        sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "COLUMN_ID"));

        sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "ALIAS"));

        RelationalAPI.getInstance().getSelectSQL(sql);

        SDResourceBundle bnd = new SDResourceBundle(locale);
        String displayColumn = null;

        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("CIQueryFilterColumn")) {
            for (Iterator it = dObject.getRows("CIQueryFilterColumn"); it.hasNext();) {
                Row userRow = (Row) it.next();
                displayColumn = userRow.get("ALIAS").toString();
                try {
                    displayColumn = bnd.getString(displayColumn);
                } catch (Exception e) {
                }
                userRow.set("ALIAS", displayColumn);
                filteredCols.addRow(userRow);
            }
        }
        filteredCols.sortRows("CIQueryFilterColumn", new SortColumn[]{new SortColumn(new Column("CIQueryFilterColumn", "ALIAS"), true)});
        for (Iterator it = filteredCols.getRows("CIQueryFilterColumn"); it.hasNext();) {
            Row userRow = (Row) it.next();
            hash.put(userRow.get("COLUMN_ID"), userRow.get("ALIAS"));
        }
        return hash;
    }  

    /**
     * Query ids mapped to titles, in the order the rows were read.
     */
    public HashMap getQuerySummaryReports() throws Exception {
        HashMap hash = new LinkedHashMap();
        
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryReport"));

        sql.addSelectColumn(Column.getColumn("QueryReport", "QUERYID"));

        sql.addSelectColumn(Column.getColumn("QueryReport", "TITLE"));

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("QueryReport")) {
            for (Iterator it = dObject.getRows("QueryReport"); it.hasNext();) {
                Row userRow = (Row) it.next();
                hash.put(userRow.get("QUERYID"), userRow.get("TITLE"));
            }
        }

        return hash;
    }  
    
    /**
     * A plain HashMap, so the titles have no defined order.
     */
    public HashMap getCIQueryReportTitle() throws Exception {
        HashMap hash = new HashMap();
        
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIQueryReport"));

        sql.addSelectColumn(Column.getColumn("CIQueryReport", "QUERYID"));

        sql.addSelectColumn(Column.getColumn("CIQueryReport", "TITLE"));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("CIQueryReport")) {
            for (Iterator itr = dObj.getRows("CIQueryReport"); itr.hasNext();) {
                Row row = (Row) itr.next();
                hash.put(row.get("QUERYID"), row.get("TITLE"));
            }
        }

        return hash;
    }  

    public String replaceDate(String query, ReportUtil rutil, Long userId) throws Exception {
        if (query == null) return "";

        // Every brace and dollar sign in the query becomes an underscore, including ones inside
        // literals. This turns a token written as $P{fromdate} into _P_fromdate_, the form matched
        // below, and leaves no braces to act as quantifiers in the replaceAll patterns.
        query = query.replace('{', '_');
        query = query.replace('}', '_');
        query = query.replace('$', '_');

        String preDateFilterType = (String) rutil.getUserReportProperties(userId + "_preDateFilterType");
        if (preDateFilterType != null) {
            if ("predefined".equals(preDateFilterType)) {
                String filterId = (String) rutil.getUserReportProperties(userId + "_dateFilterType");
                // Filter ids "1" to "8" each map the from/to placeholders to a named relative
                // range. Any other id leaves the placeholders in the query unchanged.
                if ("1".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_today>");
                    query = query.replaceAll("_P_todate_", "<to_today>");
                } else if ("2".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_thisweek>");
                    query = query.replaceAll("_P_todate_", "<to_thisweek>");
                } else if ("3".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_lastweek>");
                    query = query.replaceAll("_P_todate_", "<to_lastweek>");
                } else if ("4".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_thismonth>");
                    query = query.replaceAll("_P_todate_", "<to_thismonth>");
                } else if ("5".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_lastmonth>");
                    query = query.replaceAll("_P_todate_", "<to_lastmonth>");
                } else if ("6".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_thisquarter>");
                    query = query.replaceAll("_P_todate_", "<to_thisquarter>");
                } else if ("7".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_lastquarter>");
                    query = query.replaceAll("_P_todate_", "<to_lastquarter>");
                } else if ("8".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_yesterday>");
                    query = query.replaceAll("_P_todate_", "<to_yesterday>");
                }
            } else {
                // For a custom range, a millisecond value preceded by a space is turned back into
                // datetolong('text date'), so the query keeps the date text rather than a fixed
                // instant. Both the from date and the to date are looked up with the day-start
                // value.
                if (rutil.getUserReportProperties(userId + "_preFromDate") != null && !rutil.getUserReportProperties(userId + "_preFromDate").toString().trim().equals("")) {
                    query = query.replaceAll(" " + getDateLongValue((String) rutil.getUserReportProperties(userId + "_preFromDate").toString()), " datetolong('" + rutil.getUserReportProperties(userId + "_preFromDate") + "')");
                }
                if (rutil.getUserReportProperties(userId + "_preToDate") != null && !rutil.getUserReportProperties(userId + "_preToDate").toString().trim().equals("")) {
                    query = query.replaceAll(" " + getDateLongValue((String) rutil.getUserReportProperties(userId + "_preToDate").toString()), " datetolong('" + rutil.getUserReportProperties(userId + "_preToDate") + "')");
                }
            }
        }

        return query;
    }

    public String getDateLongValue(String textDate) throws Exception {
        return getDateLongValue(textDate, "DayStart");
    }

    /**
     * Returns epoch milliseconds as text, in the current session user's time zone. For example,
     * "yyyy-MM-dd" text parsed in a UTC zone gives that day's 00:00:00.000 UTC. If parsing fails,
     * the input text is returned unchanged and the error is only logged at FINE.
     */
    public String getDateLongValue(String textDate, String type) throws Exception {
        String longValue = textDate;
        try {
            SimpleDateFormat dObj = new SimpleDateFormat("yyyy-MM-dd");
            GregorianCalendar cal = new GregorianCalendar();
            TimeZone tz = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId()));
            cal.setTimeZone(tz);
            dObj.setTimeZone(tz);
            Date d = dObj.parse(textDate);
            d.getTime();
            cal.setTime(d);
            // Only the exact value "DayEnd" selects 23:59:59.999. Any other type, including
            // null-safe misspellings, gives the start of the day.
            if (type.equals("DayEnd")) {
                cal.set(cal.HOUR_OF_DAY, 23);
                cal.set(cal.MINUTE, 59);
                cal.set(cal.SECOND, 59);
                cal.set(cal.MILLISECOND, 999);
            } else {
                // Milliseconds need no reset because the parsed date is already at midnight in the
                // same zone.
                cal.set(cal.HOUR_OF_DAY, 0);
                cal.set(cal.MINUTE, 0);
                cal.set(cal.SECOND, 0);
            }
            longValue = new Long(cal.getTime().getTime()).toString();
        } catch (Exception e) {
            logger.log(Level.FINE, "Report :: Ignore Error ---> {0}", e.getMessage());
        }
        return longValue;
    }
    
    public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale) throws Exception {
        return getAvailableModuleDisplayColumns(moduleId, locale, null);
    }

    /**
     * A null filters value means all data types are included.
     */
    public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale, String forPage) throws Exception {
        return getColumnDetails(moduleId, (String[])null, locale, forPage);
    }
}
