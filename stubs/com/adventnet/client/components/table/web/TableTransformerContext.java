// Stand-in for the maker's web client framework (com.adventnet.client): the transformer context of a table view.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class TableTransformerContext extends DefaultTransformerContext {

    public TableTransformerContext(ViewContext viewContext) {
        super(viewContext);
    }

    public void setRequest(HttpServletRequest request) {
        viewContext.setRequest(request);
    }

    /** The DataObject holding the column's ACColumnConfiguration row. */
    public void setColumnConfiguration(DataObject columnConfiguration) {
        this.columnConfiguration = columnConfiguration;
    }

    /** The column's place among the rendered columns; -1 while headers are worked out. */
    public void setColumnIndex(Integer columnIndex) {
        this.columnIndex = columnIndex;
    }

    /** The aliases of the table's values, in row order. */
    void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    /** The values of the row being rendered. */
    void setRowValues(Object[] rowValues) {
        this.rowValues = rowValues;
    }
}
