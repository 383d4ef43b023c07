package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.ReportType;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for custom reports: parsing form input, chart settings, scheduled report names,
 * notification settings and export checks.
 */
public class ReportUtil {
    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

    /**
     * Splits a comma separated list; a fully quoted input may hold quoted items.
     */
    public ArrayList parseString(String data) {
        ArrayList<String> v = new ArrayList<>();
        // A value wrapped in double quotes is read as quoted items separated by commas, e.g. "a",
        // "b" (quotes included) gives a and b.
        if (data.startsWith("\"") && data.endsWith("\"")) {
            data = data.substring(1, (data.length() - 1));
            StringBuilder builder = new StringBuilder(data);
            int len = builder.length();
            char c;
            int j, start = 0;
            for (int i = 0; i < len; i++) {
                if ((c = builder.charAt(i)) != '"') {
                    continue;
                }
                // On a quote, look past any spaces or tabs to see whether a comma follows; a quote
                // not followed by a comma stays in the item text.
                if ((j = i) + 1 < len) {
                    c = builder.charAt(++j);
                }
                while ((c == ' ' || c == '\t') && j + 1 < len) {
                    c = builder.charAt(++j);
                }
                // Read again at j so c matches where the scan stopped, including when the quote is
                // the last character.
                c = builder.charAt(j);
                if (c == ',') {
                    // The item ends just before its closing quote and starts at start, so for a",
                    // "b the first item is a.
                    v.add(data.substring(start, i));
                    if (j + 1 < len) {
                        c = builder.charAt(++j);
                    }
                    while ((c == ' ' || c == '\t') && j + 1 < len) {
                        c = builder.charAt(++j);
                    }
                    // After the comma and any blanks, the next character is taken to be the
                    // opening quote and is skipped: for a", "b start becomes 5, and the last item
                    // is b.
                    start = j + 1;
                }
                // Resume after the characters already looked at so they are not scanned twice.
                i = j;
            }
            v.add(data.substring(start, len));
        } else if (data.indexOf(",") > 0) {
            String tmp[] = data.split(",");
            for (String s : tmp) {
                v.add(s.trim());
            }
        } else {
            v.add(data);
        }
        return v;
    }

    /**
     * Converts a yyyy-MM-dd date string to milliseconds in the user's time zone.
     * Returns "-1" for an empty value and the input itself if it cannot be parsed.
     */
    private String getLongValue(String dateString) throws Exception {
        String longValue = "-1";
        try {
            // A blank or null date gives "-1", which parseDate reads as one millisecond before the
            // epoch.
            if (dateString == null || dateString.trim().equals("")) {
                return longValue;
            }
            return TimeZoneUtil.getMilliSecondsPersonalized(dateString, "yyyy-MM-dd", ServiceDeskUtil.getInstance().getUserId()).toString();
        } catch (Exception e) {
            // On a parse failure the raw text is returned; parseDate then succeeds only if it is a
            // whole number, and any other text throws NumberFormatException there.
            longValue = dateString;
            e.printStackTrace();
        }
        return longValue;
    }

    /**
     * Returns the start and end of the given day in milliseconds; for new custom views
     * both keep the time of day of the given value.
     */
    public Long[] parseDate(String baseDate, boolean isCustomView, boolean isOldCustomView) throws Exception {
        baseDate = getLongValue(baseDate);
        long millis = Long.parseLong(baseDate);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Calendar base = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
        base.setTimeInMillis(millis);
        Calendar from = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
        // clear() zeroes every field not set below, including milliseconds, so the start is
        // midnight in the user's time zone.
        from.clear();
        from.set(Calendar.YEAR, base.get(Calendar.YEAR));
        from.set(Calendar.MONTH, base.get(Calendar.MONTH));
        from.set(Calendar.DATE, base.get(Calendar.DATE));
        // New custom views keep the exact time of the given value, so start and end come out as
        // the same instant.
        if (isCustomView && !isOldCustomView) {
            // HOUR is the 12-hour field and needs AM_PM set with it to land on the right half of
            // the day.
            from.set(Calendar.HOUR, base.get(Calendar.HOUR));
            from.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
            from.set(Calendar.SECOND, base.get(Calendar.SECOND));
            from.set(Calendar.AM_PM, base.get(Calendar.AM_PM));
        }
        Calendar to = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
        to.clear();
        to.set(Calendar.YEAR, base.get(Calendar.YEAR));
        to.set(Calendar.MONTH, base.get(Calendar.MONTH));
        to.set(Calendar.DATE, base.get(Calendar.DATE));
        if (isCustomView && !isOldCustomView) {
            to.set(Calendar.HOUR, base.get(Calendar.HOUR));
            to.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
            to.set(Calendar.SECOND, base.get(Calendar.SECOND));
            to.set(Calendar.AM_PM, base.get(Calendar.AM_PM));
        } else {
            // With AM_PM cleared, HOUR 23 resolves to 23 on the lenient calendar, so the end is
            // 23:59:59.000 of the same day.
            to.set(Calendar.HOUR, 23);
            to.set(Calendar.MINUTE, 59);
            to.set(Calendar.SECOND, 59);
        }
        Long[] l = new Long[2];
        l[0] = from.getTime().getTime();
        l[1] = to.getTime().getTime();
        return l;
    }

    /**
     * READ CHART PROPERTIES FROM THE REPORT FORM
     *
     * @param crf
     * @return LinkedHashMap<String, Object>
     */
    public HashMap getChartProperties(CustomReportHandlerForm crf) throws Exception {
        HashMap<String, Object> hash = null;
        // Returns null when no chart type is chosen, when it is not a number, or when it is -1; an
        // unrecognised type gives an empty map instead.
        if (crf.getChartType() == null || crf.getChartType().trim().equals("")) {
            return null;
        }
        Long chart_type = -1L;
        try {
            chart_type = Long.parseLong(crf.getChartType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (chart_type == -1L) {
            return null;
        }
        hash = new LinkedHashMap<>();
        // The checks run in order, so a type matching more than one family takes the first branch.
        if (isSingleSeriesChart(chart_type)) {
            Long groupColumn = Long.parseLong(crf.getPieChartGroupColumn().toString());
            Long dataColumn = (crf.getPieChartDataColumn() == null ? null : Long.valueOf(Long.parseLong(crf.getPieChartDataColumn().toString())));
            hash.put("chartType", chart_type);
            hash.put("group_column", groupColumn);
            // The null check must come first: dataColumn is null then, and comparing it with -1
            // would throw.
            if (crf.getPieChartDataColumn() == null || -1 == dataColumn) {
                hash.put("data_column", groupColumn);
            } else {
                hash.put("data_column", dataColumn);
            }
            if (crf.getPieChartDataColumnSummary() == null) {
                hash.put("summary_by", "count");
            } else {
                hash.put("summary_by", crf.getPieChartDataColumnSummary());
            }
            hash.put("display_format", crf.getPieChartDisplayFormat());
        } else if (isBarChartFamily(chart_type)) {
            Long barXGroup1 = Long.parseLong(crf.getBarXGroup1().toString());
            Long barXGroup2 = Long.parseLong(crf.getBarXGroup2().toString());
            Long barYCountColumn = (crf.getBarYCountColumn() == null ? null : Long.valueOf(Long.parseLong(crf.getBarYCountColumn().toString())));
            hash.put("chartType", chart_type);
            hash.put("barXGroup1", barXGroup1);
            hash.put("barXGroup2", barXGroup2);
            hash.put("barChartBy", crf.getBarChartBy());
            // Without a Y column, the count falls back to the second X group, or to the first when
            // the second is -1.
            if (crf.getBarYCountColumn() == null || -1 == barYCountColumn) {
                if (crf.getBarXGroup2() == null || -1L == barXGroup2) {
                    hash.put("barYCountColumn", barXGroup1);
                } else {
                    hash.put("barYCountColumn", barXGroup2);
                }
            } else {
                hash.put("barYCountColumn", barYCountColumn);
            }
        } else if (isMultiSeriesChart(chart_type)) {
            hash.put("chartType", chart_type);
            hash.put("lineXDate", Long.parseLong(crf.getLineXDate().toString()));
            hash.put("lineXGroup", Long.parseLong(crf.getLineXGroup().toString()));
            // A missing Y column is stored as null here and for area charts.
            hash.put("lineYCountColumn", (crf.getLineYCountColumn() == null ? null : Long.valueOf(Long.parseLong(crf.getLineYCountColumn().toString()))));
            hash.put("lineDateFormat", crf.getLineXDateFormat());
        } else if (isTimeSeriesChart(chart_type)) {
            hash.put("chartType", chart_type);
            hash.put("timeXDate", Long.parseLong(crf.getTimeXDate().toString()));
            hash.put("timeXGroup", Long.parseLong(crf.getTimeXGroup().toString()));
            // Unlike line and area charts, a time series needs a Y column; a null value throws
            // here.
            hash.put("timeYCountColumn", Long.parseLong(crf.getTimeYCountColumn().toString()));
            hash.put("timeDateFormat", crf.getTimeXDateFormat());
        } else if (isAreaChart(chart_type)) {
            hash.put("chartType", chart_type);
            hash.put("areaXDate", Long.parseLong(crf.getAreaXDate().toString()));
            hash.put("areaXGroup", Long.parseLong(crf.getAreaXGroup().toString()));
            hash.put("areaYCountColumn", (crf.getAreaYCountColumn() == null ? null : Long.valueOf(Long.parseLong(crf.getAreaYCountColumn().toString()))));
            hash.put("areaDateFormat", crf.getAreaXDateFormat());
        }
        return hash;
    }

    /**
     * Null elements are skipped and the values are packed at the front, leaving trailing nulls:
     * [1, null, 3] gives [1, 3, null].
     */
    public Long[] convertToLongArray(Object[] arr) {
        if (arr != null) {
            Long longArr[] = new Long[arr.length];
            int index = 0;
            for (Object ele : arr) {
                if (ele != null) {
                    longArr[index++] = Long.parseLong(ele.toString());
                }
            }
            return longArr;
        }
        return null;
    }

    /**
     * @return current timestamp
     */
    public String getCurrentTimeStamp() {
        Calendar cal = Calendar.getInstance();
        // A new formatter on each call; the time is in the server's default zone with a 24-hour
        // clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    public String getTrimmedLogMessage(StringBuffer logBuffer) {
        String message = null;
        try {
            // Keeps at most the first 3500 characters. A null buffer throws inside the try, so
            // null is returned.
            if (logBuffer.length() > 3500) {
                message = logBuffer.substring(0, 3500);
            } else {
                message = logBuffer.toString();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Report :: Exception occurred on trimming log message. \n Original Message is {0}", logBuffer);
        }
        return message;
    }

    public ByteArrayOutputStream inlineHtmlContent(ArrayList<String> reportTitles, ArrayList<ByteArrayOutputStream> generatedReport) throws IOException {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        // Titles and reports are paired by index, so generatedReport needs at least as many items
        // as reportTitles.
        for (int i = 0; i < reportTitles.size(); i++) {
            String reportTitle = "<br><h3 align=center>" + reportTitles.get(i) + "<h2><br>";
            byteArray.write(reportTitle.getBytes());
            byteArray.write((generatedReport.get(i)).toByteArray());
        }
        return byteArray;
    }

    public HashMap<Long, String> getReportNamesMapping() throws Exception {
        ArrayList<String> tableList = new ArrayList<>();
        tableList.add("ReportScheduleTask");
        tableList.add("ReportScheduleMapping");
        tableList.add("CustomReport_Details");
        // The cached map is keyed without a user, so names keep the locale of whoever filled the
        // cache.
        HashMap<Long, String> reportNamesMapping = (HashMap<Long, String>) CacheUtil.getFromCache("ReportNamesMapping");
        if (reportNamesMapping == null) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));
            selectQuery.addSelectColumn(Column.getColumn("ReportScheduleTask", "TASKID"));
            selectQuery.addSelectColumn(Column.getColumn("ReportScheduleMapping", "REPORTID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_NAME"));
            Join join1 = new Join("ReportScheduleTask", "ReportScheduleMapping", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
            Join join2 = new Join("ReportScheduleMapping", "CustomReport_Details", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);

            SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
            reportNamesMapping = SDQueryExecutor.execQuery(selectQuery, (SDQueryExecutor.SDDataSetTransformer<HashMap<Long, String>>) (ds) -> {
                HashMap<Long, String> reportNameMapping = new HashMap<>();
                while (ds.next()) {
                    long taskId = ds.getAsLong("TASKID");
                    String reportName = null;
                    try {
                        // REPORT_NAME is looked up as a resource key first; if the lookup throws,
                        // the stored name is used as it is.
                        reportName = bnd.getString(ds.getString("REPORT_NAME"));
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception occurred on getting I18N value for Report name (key): " + ds.getString("REPORT_NAME"));
                        reportName = ds.getString("REPORT_NAME");
                    }
                    // A task scheduled for several reports gets all their names, joined by ",\n"
                    // in row order.
                    if (reportNameMapping.containsKey(taskId)) {
                        reportName = reportNameMapping.get(taskId) + ",\n" + reportName;
                    }
                    reportNameMapping.put(taskId, reportName);
                }
                return reportNameMapping;
            });
            // Cached together with the three tables the query reads.
            CacheUtil.addToCache("ReportNamesMapping", reportNamesMapping, tableList);
        }
        return reportNamesMapping;
    }

    public DataObject getReportScheduleMapping() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("ReportScheduleMapping");
        DataObject dObj = (DataObject) CacheUtil.getFromCache("ReportScheduleMappingDO", tableName, true);
        if (dObj == null) {
            // A null criteria loads every schedule mapping row.
            dObj = ResourcesUtil.getInstance().get("ReportScheduleMapping", (Criteria) null);
            CacheUtil.addToCache("ReportScheduleMappingDO", dObj, tableName);
        }
        return dObj;
    }

    public String getAdminMailIds(ArrayList userIdsList, Long userId) throws Exception {
        String mailIds = "";
        String mailId = "";
        for (int i = 0; i < userIdsList.size(); i++) {
            // Compared as strings, so the given user is left out whatever numeric type the list
            // holds.
            if (!userIdsList.get(i).toString().equals(userId.toString())) {
                mailId = ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(Long.parseLong(userIdsList.get(i).toString())));
                if (mailId != null && mailId.length() != 0) {
                    // Empty addresses are skipped; the result keeps a trailing comma, e.g. two
                    // addresses give "a,b,", and is "" when none are found.
                    mailIds = mailIds + mailId + ",";
                }
            }
        }
        return mailIds;
    }

    public void updateNotificationTemplatesStatus(HttpServletRequest request) throws Exception {
        // The permission check is outside the try, so this exception reaches the caller while
        // later errors are only logged.
        if (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin"))) {
            throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"));
        }
        try {
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            Criteria moduleCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Report_EditDelete_Notification", 0);
            DataObject notificationContentDO = DataAccessUtil.getInstance().get("NotificationContent", moduleCriteria);
            if (notificationContentDO.containsTable("NotificationContent")) {
                Iterator itr = notificationContentDO.getRows("NotificationContent");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String notifyType = String.valueOf((Object) row.get("NOTIFICATIONTYPE"));
                    // Each notification type is read from a request parameter of the same name;
                    // only "on" enables it, and a missing parameter disables it.
                    Boolean isEnabled = "on".equals(request.getParameter(notifyType));
                    // Only rows whose state changes are logged, audited and saved.
                    if (!isEnabled.equals(row.getBoolean("ISENABLED"))) {
                        fieldDiffArrayList.add(new FieldDiff(notifyType.toLowerCase(), row.get("ISENABLED"), isEnabled));
                        row.set("ISENABLED", isEnabled);
                        String logMessage = (isEnabled ? " is enabled" : " is disabled");
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "REPORT_NOTIFICATION", notifyType + logMessage, "", 2, 2);
                        notificationContentDO.updateRow(row);
                        // Each change is saved before the next row is read, so a later failure
                        // keeps earlier changes and skips the audit entry.
                        ResourcesUtil.getInstance().update(notificationContentDO);
                    }
                }
            }
            if (!fieldDiffArrayList.isEmpty()) {
                populatingAdminAuditHistory(fieldDiffArrayList, null, null, null, 1L, "notification_rules_reports", "edit");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Report :: Error ignored while updating notification templates status : {0}", e.getMessage());
        }
    }

    public void populatingAdminAuditHistory(List<FieldDiff> historyDiffValues, DataObject newDataObject, DataObject oldDataObject, EntityBeanObject entityJson, Long entityId, String module, String operation) throws Exception {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("entityId", entityId);
        paramMap.put("module", module);
        paramMap.put("operation", operation);
        // A diff list is used whenever one is given or both data objects are null; otherwise the
        // old and new objects are compared.
        if ((oldDataObject == null && newDataObject == null) || historyDiffValues != null) {
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, entityJson, paramMap);
        } else {
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newDataObject, oldDataObject, paramMap);
        }
    }

    private void dropReadOnlyUser(String url, String superUser, String superUserPassword, String userName) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            // the user name is put into the statements as an identifier, so only plain identifiers are accepted
            if (userName == null || !userName.matches("[A-Za-z_][A-Za-z0-9_$]*")) {
                throw new IllegalArgumentException("Invalid read only user name");
            }
            // No transaction is opened, so with JDBC's default auto-commit each statement stays
            // applied even if a later one fails.
            connection = DriverManager.getConnection(url, superUser, superUserPassword);
            preparedStatement = connection.prepareStatement("GRANT ALL PRIVILEGES ON ALL FUNCTIONS IN SCHEMA public TO public;");
            preparedStatement.execute();
            // Privileges are revoked and owned objects dropped first, since PostgreSQL will not
            // drop a role that still holds privileges or owns objects.
            preparedStatement = connection.prepareStatement("REVOKE ALL PRIVILEGES ON ALL TABLES IN SCHEMA public FROM " + userName + ";");
            preparedStatement.execute();
            preparedStatement = connection.prepareStatement("REVOKE ALL PRIVILEGES ON ALL SEQUENCES IN SCHEMA public FROM " + userName + ";");
            preparedStatement.execute();
            preparedStatement = connection.prepareStatement("REVOKE ALL PRIVILEGES ON ALL FUNCTIONS IN SCHEMA public FROM " + userName + ";");
            preparedStatement.execute();
            preparedStatement = connection.prepareStatement("DROP OWNED BY " + userName + ";");
            preparedStatement.execute();
            preparedStatement = connection.prepareStatement("DROP USER " + userName + ";");
            preparedStatement.execute();
            logger.log(Level.INFO, "Report :: Read Only User Dropped");
        } catch (Exception e) {
            // Any failure, including a rejected user name, reaches the caller as a
            // RuntimeException.
            throw new RuntimeException(e);
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Report type kept in the user's report properties, a query report if none is set
     *
     * @return ReportType
     */
    public ReportType getNewReportType() throws Exception {
        ReportType type = ReportType.get(((String) this.getUserReportProperties(ServiceDeskUtil.getInstance().getUserId() + "_reportType")));
        // With no type stored for the user, a new report is treated as a query report.
        if (type == null) {
            type = ReportType.QUERY_REPORT;
        }
        return type;
    }

    public ReportType getReportType(Long reportId) throws Exception {
        return ReportType.get(((RowMap) ReportDataUtil.getInstance().getReports().get(reportId)).getLong("REPORTTYPE_ID"));
    }

    public boolean isXMLExportSupported(Long reportId) throws Exception {
        // Without a report id, the type of the report now being built is used.
        ReportType type = reportId != null ? getReportType(reportId) : getNewReportType();
        return (type.equals(ReportType.TABULAR_REPORT) || type.equals(ReportType.QUERY_REPORT));
    }

    public boolean isDOCExportSupported(Long reportId) throws Exception {
        boolean isSupported = false;
        // The column limit is read first, so a missing or non-numeric config value throws before
        // any check.
        int MAX_DOC_COLUMNS = Integer.parseInt(ReportDataUtil.getInstance().getReportConfigParamValue("Report_Export", "Max_Doc_Columns"));
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        ReportType type = (reportId != null) ? getReportType(reportId) : getNewReportType();
        int countOfReportColumns = 0;
        try {
            if (type.equals(ReportType.TABULAR_REPORT)) {
                countOfReportColumns = ((Object[]) ReportUtil.getInstance().getUserReportProperties(userId + "_displayColumn")).length;
            } else if (type.equals(ReportType.QUERY_REPORT)) {
                countOfReportColumns = Integer.parseInt((ReportUtil.getInstance().getUserReportProperties(userId + "_columnCount") != null) ? String.valueOf(ReportUtil.getInstance().getUserReportProperties(userId + "_columnCount")) : Integer.toString(0));
            } else {
                return true;
            }
        } catch (Exception exception) {
            logger.log(Level.INFO, "Report :: Failed to fetch column count of reports for DOC & DOCX export", exception);
        }
        // A count equal to the limit is still supported.
        if (countOfReportColumns <= MAX_DOC_COLUMNS) {
            isSupported = true;
        }
        return isSupported;
    }

    private String getModuleAPIName(Long moduleId) throws Exception {
        String moduleName = getModuleName(moduleId);
        // Module names are resource keys or plain names; several map to the same API name, and
        // anything unmatched is returned unchanged.
        if ("sdp.home.summary.allRequestsTitle".equals(moduleName)) {
            moduleName = "requests";
        } else if ("sdp.report.title.incidentrequest".equals(moduleName)) {
            moduleName = "requests";
        } else if ("sdp.requests.viewrequest.servicerequests".equals(moduleName)) {
            moduleName = "requests";
        } else if ("sdp.inventory.assets.all".equals(moduleName)) {
            moduleName = "assets";
        } else if ("All Assets".equals(moduleName)) {
            moduleName = "assets";
        }
        return moduleName;
    }
}
