// Stand-in for the maker's web client framework (com.adventnet.client): renders one column of a table view.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public interface ColumnTransformer {

    boolean canRenderColumn(TransformerContext context);

    void renderHeader(TransformerContext context);

    /** Called once per rendering pass, before the column's cells. */
    void initCellRendering(TransformerContext context) throws Exception;

    void renderCell(TransformerContext context) throws Exception;
}
