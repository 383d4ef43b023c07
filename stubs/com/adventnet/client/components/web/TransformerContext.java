// Stand-in for the maker's web client framework (com.adventnet.client): what a column transformer sees of the view, the column and the row.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Row;

import java.util.Map;

public interface TransformerContext {

    ViewContext getViewContext();

    String getDisplayName();

    /** What the transformer renders: VALUE (HTML), CSSCLASS. */
    Map getRenderedAttributes();

    /** The ACColumnConfiguration row of the column. */
    Row getColumnConfigRow();

    /** The value of the column with this alias in the current row. */
    Object getAssociatedPropertyValue(String alias);

    /** Where the column with this alias sits in a row, for getAssociatedIndexedValue. */
    Object getPropertyIndex(String alias);

    Object getAssociatedIndexedValue(Object index);
}
