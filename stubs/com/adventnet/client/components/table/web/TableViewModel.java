// Stand-in for the maker's web client framework (com.adventnet.client): the model of a table view, over its configuration.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TableViewModel {

    private final String viewName;
    private final DataObject viewConfiguration;
    private final TableTransformerContext transformerContext;

    public TableViewModel(ViewContext viewContext, String viewName, DataObject viewConfiguration) {
        this.viewName = viewName;
        this.viewConfiguration = viewConfiguration;
        this.transformerContext = new TableTransformerContext(viewContext);
    }

    public String getViewName() {
        return viewName;
    }

    /** ViewConfiguration, ACTableViewConfig, ACTableColumns, ServiceDeskTableView and ACColumnConfiguration rows of the view. */
    public DataObject getViewConfiguration() {
        return viewConfiguration;
    }

    public TableTransformerContext getTableTransformerContext() {
        return transformerContext;
    }

    /** The ACColumnConfiguration rows of the column configuration list, out of the view's configuration. */
    public static DataObject getColumnConfigDO(Long columnConfigListId, DataObject viewConfigDO) throws Exception {
        return viewConfigDO.getDataObject("ACColumnConfiguration", new Criteria(Column.getColumn("ACColumnConfiguration", "NAME_NO"), columnConfigListId, QueryConstants.EQUAL)); // No I18N
    }

    /** Gives each configured column the view does not list an ACTableColumns row of its own, visible, after the listed ones. */
    public static void updateTableWithColumns(DataObject viewConfigDO) throws Exception {
        Set<String> listed = new HashSet<>();
        int next = 0;
        for (Iterator it = viewConfigDO.getRows("ACTableColumns"); it.hasNext();) { // No I18N
            Row row = (Row) it.next();
            listed.add((String) row.get("COLUMNALIAS")); // No I18N
            next = Math.max(next, ((Integer) row.get("COLUMNINDEX")).intValue() + 1); // No I18N
        }
        Object viewId = viewConfigDO.getFirstValue("ViewConfiguration", "VIEWNAME_NO"); // No I18N
        for (Iterator it = viewConfigDO.getRows("ACColumnConfiguration"); it.hasNext();) { // No I18N
            Row config = (Row) it.next();
            String alias = (String) config.get("COLUMNALIAS"); // No I18N
            if (listed.add(alias)) {
                Row row = new Row("ACTableColumns"); // No I18N
                row.set("VIEWNAME", viewId); // No I18N
                row.set("COLUMNINDEX", Integer.valueOf(next++)); // No I18N
                row.set("COLUMNALIAS", alias); // No I18N
                row.set("DISPLAYNAME", config.get("DISPLAYNAME") != null ? config.get("DISPLAYNAME") : alias); // No I18N
                row.set("VISIBLE", Boolean.TRUE); // No I18N
                viewConfigDO.addRow(row);
            }
        }
    }
}
