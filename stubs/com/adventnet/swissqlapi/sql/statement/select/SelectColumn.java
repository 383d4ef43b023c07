// Stand-in for the maker's SQL parsing library (com.adventnet.swissqlapi): one item of a select list.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.SelectItem;

public class SelectColumn {

    private final SelectItem<?> item;

    SelectColumn(SelectItem<?> item) {
        this.item = item;
    }

    /** The item's expression: a plain column reference comes as a TableColumn, anything else as the parsed expression. */
    public Vector getColumnExpression() {
        Vector expression = new Vector();
        Expression e = item.getExpression();
        expression.add(e instanceof Column ? new TableColumn((Column) e) : e);
        return expression;
    }
}
