// Stand-in for the maker's SQL parsing library (com.adventnet.swissqlapi): a parsed SELECT, backed by JSqlParser's tree.
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;

public class SelectQueryStatement {

    private final Select select;

    public SelectQueryStatement(Select select) {
        this.select = select;
    }

    /** The parsed tree itself, for walkers that read or rewrite the FROM list and expressions. */
    public Select getSelect() {
        return select;
    }

    /** The outermost plain SELECT; of a UNION, its first part. */
    public SelectStatement getSelectStatement() {
        Select s = select;
        while (!(s instanceof PlainSelect)) {
            if (s instanceof SetOperationList) {
                s = ((SetOperationList) s).getSelects().get(0);
            } else if (s instanceof ParenthesedSelect) {
                s = ((ParenthesedSelect) s).getSelect();
            } else {
                return null;
            }
        }
        return new SelectStatement((PlainSelect) s);
    }

    /** The SQL text of the tree as it stands now, rewrites included. */
    @Override
    public String toString() {
        return select.toString();
    }
}
