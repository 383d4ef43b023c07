/*
 * Produces audit history reports: it picks the built-in history query a report uses, fills in that
 * query's date range, and hands the SQL to the report designer. getHistoryReportId and
 * getMappedQueryId resolve a query id through QueryReportMapping. getDateRange turns the saved
 * filter into a pair of epoch milliseconds, and generateCompiledReport combines these and returns
 * the rendered bytes. CIHistoryReportUtil overrides getDateFilterTable and the query choice and
 * shares everything else.
 */
package com.adventnet.servicedesk.reports.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;

/**
 * Audit (history) reports: a built-in history query (QueryReport) run over the date range the
 * report saved in QueryReport_DateFilter. The query names the range as the parameters
 * $P{fromdate} and $P{todate} (epoch milliseconds).
 */
public class AuditReportUtil {

    private static final Logger logger = Logger.getLogger(AuditReportUtil.class.getName());

    /**
     * The user whose report properties, locale and designer object are used; every property key is
     * prefixed with this id.
     */
    protected Long userId = null;

    public AuditReportUtil(Long userId) {
        this.userId = userId;
    }

    /**
     * The table of the report's saved date filter.
     */
    protected String getDateFilterTable() {
        return "QueryReport_DateFilter"; //No I18N
    }

    /**
     * The history query of the report being designed: the one the edited report is mapped to
     * (QueryReportMapping), else the first audit history query (a QueryReport that is not a CI
     * history query). Null when there is none.
     */
    public Long getHistoryReportId() throws Exception {
        // The "_reportId" property holds the report being edited, if any; its mapped query is
        // preferred over the fallback.
        Long reportId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
        Long queryId = reportId == null ? null : getMappedQueryId(reportId);
        if (queryId != null) {
            return queryId;
        }
        // Ids of the CI history queries, which are kept out of the fallback.
        ArrayList ciQueries = new ArrayList(ReportUtil.getInstance().getCIQueryReportTitle().keySet());
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryReport")); //No I18N
        sql.addSelectColumn(Column.getColumn("QueryReport", "QUERYID")); //No I18N
        sql.addSortColumn(new SortColumn("QueryReport", "QUERYID", true)); //No I18N
        // With no CI queries the criteria is skipped, so every QueryReport qualifies; the
        // ascending sort on QUERYID puts the lowest id first.
        if (!ciQueries.isEmpty()) {
            sql.setCriteria(new Criteria(Column.getColumn("QueryReport", "QUERYID"), ciQueries.toArray(), 9)); //No I18N
        }
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        // An empty result gives null rather than an exception.
        return dObject.containsTable("QueryReport") ? (Long) dObject.getFirstValue("QueryReport", "QUERYID") : null; //No I18N
    }

    protected Long getMappedQueryId(Long reportId) throws Exception {
        // When a report has several mapping rows, only the first is used.
        DataObject mapping = DataAccessUtil.getInstance().get("QueryReportMapping", new Criteria(Column.getColumn("QueryReportMapping", "REPORTID"), reportId, 0)); //No I18N
        return mapping.containsTable("QueryReportMapping") ? (Long) mapping.getFirstValue("QueryReportMapping", "QUERYID") : null; //No I18N
    }

    public ByteArrayOutputStream generateCompiledReport(HttpServletRequest req, Properties prop) throws Exception {
        // Without a request, as in a run started without a page, the user's saved locale is used.
        Locale locale = req != null ? ResourcesUtil.getInstance().getLocale(req) : ResourcesUtil.getInstance().getLocale(userId);
        return generateCompiledReport(req, prop, locale);
    }

    /**
     * The saved report (prop "reportId") in prop's "report_type" format: its history query with
     * the date range filled in, laid out as a query report.
     */
    public ByteArrayOutputStream generateCompiledReport(HttpServletRequest req, Properties prop, Locale locale) throws Exception {
        // A missing or non-numeric "reportId" throws NumberFormatException before any lookup.
        Long reportId = Long.valueOf(prop.getProperty("reportId")); //No I18N
        Long queryId = getMappedQueryId(reportId);
        if (queryId == null) {
            throw new Exception("No history query for report " + reportId); //No I18N
        }
        QueryReport queryReport = ReportUtil.getInstance().getQueryReportDetails(queryId);
        if (queryReport == null) {
            throw new Exception("No history query with id " + queryId); //No I18N
        }
        HashMap info = APIReportData.getInstance().getReportInformation(reportId);
        String title = (String) info.get("REPORT_TITLE"); //No I18N
        try {
            // The stored title is tried as a resource key; when the lookup fails, the stored text
            // is kept unchanged.
            title = new SDResourceBundle(locale).getString(title);
        } catch (Exception e) {
            // a title of the user's own
        }
        long[] range = getDateRange(reportId);
        // Plain text replacement of every occurrence, with no regex. With no saved filter, the
        // query reads "0" for $P{fromdate} and "9223372036854775807" for $P{todate}.
        String query = queryReport.QUERY.replace("$P{fromdate}", String.valueOf(range[0])).replace("$P{todate}", String.valueOf(range[1])); //No I18N
        logger.log(Level.FINE, "Report :: History report {0} runs query {1}", new Object[]{reportId, queryId}); //No I18N

        // These entries are written into the caller's Properties, so that object still carries
        // them after the call.
        prop.setProperty("user_id", String.valueOf(userId)); //No I18N
        // The built-in history query reads product tables a user's own query may not.
        prop.put("is_internal_query", Boolean.TRUE); //No I18N
        prop.setProperty("EXPORT_ALL_PAGES", "true"); //No I18N
        // The filled SQL is run through the user's designer object with a DefaultReportCustomizer,
        // and the result is cast to ByteArrayOutputStream.
        return (ByteArrayOutputStream) DesignerObject.getDesignerObject(userId).generateSQLReport(req, title, true, prop, new DefaultReportCustomizer(), false, false, query, null);
    }

    /**
     * [from, to] in epoch milliseconds from the report's saved date filter; without one, all time.
     */
    protected long[] getDateRange(Long reportId) throws Exception {
        // Subclasses change the table through getDateFilterTable, so CI reports read their own
        // filter here.
        String table = getDateFilterTable();
        DataObject filter = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "REPORTID"), reportId, 0)); //No I18N
        if (!filter.containsTable(table)) {
            return new long[]{0L, Long.MAX_VALUE};
        }
        Row row = filter.getFirstRow(table);
        ReportUtil reportUtil = ReportUtil.getInstance();
        if ("predefined".equals(row.get("DATEFILTERTYPE"))) { //No I18N
            // A predefined filter stores a choice id in TIME_CHOICE. The choice's name,
            // lower-cased with spaces turned into underscores ("X Y" becomes "x_y"), is the key
            // getFromToDate computes the range from.
            String filterType = reportUtil.getDateFilterTypeName(Integer.parseInt(row.get("TIME_CHOICE").toString())); //No I18N
            ArrayList fromTo = reportUtil.getFromToDate(filterType.toLowerCase().replaceAll(" ", "_")); //No I18N
            return new long[]{Long.parseLong(fromTo.get(0).toString()), Long.parseLong(fromTo.get(1).toString())};
        }
        // Any other filter type uses FROM_DATE and TO_DATE. A null or blank end stays open (0 or
        // Long.MAX_VALUE), and non-numeric text throws NumberFormatException.
        String from = row.get("FROM_DATE") == null ? "" : row.get("FROM_DATE").toString(); //No I18N
        String to = row.get("TO_DATE") == null ? "" : row.get("TO_DATE").toString(); //No I18N
        return new long[]{from.trim().isEmpty() ? 0L : Long.parseLong(from.trim()), to.trim().isEmpty() ? Long.MAX_VALUE : Long.parseLong(to.trim())};
    }
}
