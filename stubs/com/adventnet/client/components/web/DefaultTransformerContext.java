// Stand-in for the maker's web client framework (com.adventnet.client): the transformer context of one column and one row at a time.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultTransformerContext implements TransformerContext {

    protected ViewContext viewContext;
    protected String displayName;
    protected Map renderedAttributes = new HashMap();
    protected DataObject columnConfiguration;
    protected Integer columnIndex;
    /** The aliases of the row's values, and the values of the current row. */
    protected List<String> aliases;
    protected Object[] rowValues;

    public DefaultTransformerContext(ViewContext viewContext) {
        this.viewContext = viewContext;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Map getRenderedAttributes() {
        return renderedAttributes;
    }

    public Row getColumnConfigRow() {
        try {
            return columnConfiguration == null ? null : columnConfiguration.getFirstRow("ACColumnConfiguration"); // No I18N
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Object getAssociatedPropertyValue(String alias) {
        return getAssociatedIndexedValue(getPropertyIndex(alias));
    }

    public Object getPropertyIndex(String alias) {
        return Integer.valueOf(aliases == null ? -1 : aliases.indexOf(alias));
    }

    public Object getAssociatedIndexedValue(Object index) {
        int i = index == null ? -1 : ((Integer) index).intValue();
        return rowValues == null || i < 0 || i >= rowValues.length ? null : rowValues[i];
    }
}
