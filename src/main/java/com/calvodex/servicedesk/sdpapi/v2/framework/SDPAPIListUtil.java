/*
 * Serves list GETs with one select over the executor's mapped table. The mapping must give
 * "table", "fields", "key" and "sort". A page is fetched with one extra row to learn whether more
 * rows follow, and rows become entity objects through SDPAPIJSONUtil.rowToJSON with the mapping's
 * field map.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists a module's entities (GET without an id) from its list dispatch mapping, a page at a time.
 */
public class SDPAPIListUtil
{
    private static final int DEFAULT_ROW_COUNT = 10;
    private static SDPAPIListUtil instance = null;

    public static synchronized SDPAPIListUtil getInstance()
    {
        if (instance == null)
        {
            instance = new SDPAPIListUtil();
        }
        return instance;
    }

    /**
     * Puts one page of the mapped table (only the rows of the "ids" parameter when it is given) in
     * the output under the entity name, with "list_info"
     * {row_count, start_index, has_more_rows}. The input's "list_info" may give row_count (default
     * 10), start_index (1-based), sort_field (a mapped field) and sort_order ("asc" or "desc").
     */
    public void listDispatcher(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception
    {
        JSONObject mapping = apiForm.getModuleExecutor().getListDispatchMapping();
        String table = mapping.getString("table"); // No I18N
        JSONObject fields = mapping.getJSONObject("fields"); // No I18N
        // Only the first input object's list_info is read. No input, or no list_info in it, gives
        // all defaults.
        JSONObject listInfo = apiForm.getInputJsonArray().isEmpty() ? new JSONObject() : apiForm.getInputJsonArray().getJSONObject(0).optJSONObject("list_info", new JSONObject()); // No I18N
        // Zero or negative counts and indexes are raised to 1.
        int rowCount = Math.max(1, listInfo.optInt("row_count", DEFAULT_ROW_COUNT)); // No I18N
        int startIndex = Math.max(1, listInfo.optInt("start_index", 1)); // No I18N
        String sortField = listInfo.optString("sort_field", null); // No I18N
        // An unknown sort_field falls back to the mapping's sort column, so only mapped columns
        // can be sorted on.
        String sortColumn = (sortField != null && fields.has(sortField)) ? fields.getString(sortField) : mapping.getString("sort"); // No I18N

        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*")); // No I18N
        if (!apiForm.getEntityIDs().isEmpty())
        {
            // With ids given, only those keys are listed, and they are still paged.
            query.setCriteria(new Criteria(Column.getColumn(table, mapping.getString("key")), apiForm.getEntityIDs().toArray(), QueryConstants.IN)); // No I18N
        }
        // The sort is ascending unless sort_order is "desc" in any case.
        query.addSortColumn(new SortColumn(Column.getColumn(table, sortColumn), !"desc".equalsIgnoreCase(listInfo.optString("sort_order")))); // No I18N
        // The key breaks ties, so rows with equal sort values keep one order across pages.
        query.addSortColumn(new SortColumn(Column.getColumn(table, mapping.getString("key")), true)); // No I18N
        // One row more than the page is fetched. For example, row_count 10 with start_index 11
        // asks for rows 11 to 21, and the 21st only signals that more rows exist.
        query.setRange(new Range(startIndex, rowCount + 1));
        DataObject rows = DataAccessUtil.getInstance().get(query);

        JSONArray entities = new JSONArray();
        Iterator iterator = rows.getRows(table);
        // The loop stops at rowCount and leaves the extra row unread, so hasNext below reports it.
        while (iterator.hasNext() && entities.length() < rowCount)
        {
            entities.put(SDPAPIJSONUtil.getInstance().rowToJSON((Row) iterator.next(), mapping.getString("key"), fields)); // No I18N
        }
        apiForm.getOutputJson().put(apiForm.getEntity(), entities);
        // row_count is the number of rows actually returned, which can be below the request on the
        // last page.
        apiForm.getOutputJson().put("list_info", new JSONObject().put("row_count", entities.length()).put("start_index", startIndex).put("has_more_rows", iterator.hasNext())); // No I18N
    }
}
