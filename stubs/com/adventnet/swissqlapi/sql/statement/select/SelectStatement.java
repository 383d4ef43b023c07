// Stand-in for the maker's SQL parsing library (com.adventnet.swissqlapi): the select list of a plain SELECT.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

public class SelectStatement {

    private final PlainSelect plainSelect;

    SelectStatement(PlainSelect plainSelect) {
        this.plainSelect = plainSelect;
    }

    /** One SelectColumn per item of the select list, in order. */
    public Vector getSelectItemList() {
        Vector items = new Vector();
        for (SelectItem<?> item : plainSelect.getSelectItems()) {
            items.add(new SelectColumn(item));
        }
        return items;
    }
}
