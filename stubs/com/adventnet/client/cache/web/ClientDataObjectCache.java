// Stand-in for the maker's web client framework (com.adventnet.client): the configuration of each view, read once and kept until cleared.
package com.adventnet.client.cache.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientDataObjectCache {

    private static final Map<String, DataObject> views = new ConcurrentHashMap<>();

    /** The view's ViewConfiguration, ACTableViewConfig, ACTableColumns, ServiceDeskTableView and ACColumnConfiguration rows; null for an unknown view. */
    public static DataObject getViewConfiguration(String viewName) throws Exception {
        DataObject view = views.get(viewName);
        if (view == null) {
            view = DataAccess.get("ViewConfiguration", criteria("ViewConfiguration", "VIEWNAME", viewName)); // No I18N
            if (!view.containsTable("ViewConfiguration")) { // No I18N
                return null;
            }
            Object viewId = view.getFirstValue("ViewConfiguration", "VIEWNAME_NO"); // No I18N
            view.merge(DataAccess.get("ACTableViewConfig", criteria("ACTableViewConfig", "NAME", viewId))); // No I18N
            view.merge(DataAccess.get("ACTableColumns", criteria("ACTableColumns", "VIEWNAME", viewId))); // No I18N
            view.merge(DataAccess.get("ServiceDeskTableView", criteria("ServiceDeskTableView", "VIEWNAME", viewId))); // No I18N
            if (view.containsTable("ACTableViewConfig")) { // No I18N
                Object listId = view.getFirstValue("ACTableViewConfig", "COLUMNCONFIGLIST"); // No I18N
                view.merge(DataAccess.get("ACColumnConfiguration", criteria("ACColumnConfiguration", "NAME_NO", listId))); // No I18N
            }
            views.put(viewName, view);
        }
        return view;
    }

    private static Criteria criteria(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    public static void clearCacheForView(String viewName) {
        if (viewName != null) {
            views.remove(viewName);
        }
    }
}
