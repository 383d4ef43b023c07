// Stand-in for the maker's query API (com.adventnet.ds.query): a sub-select used as a column or as an IN value.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

    private final SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery) {
        super(null, columnName);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }

    @Override
    public String toString() {
        return "(" + getColumnName() + " sub-select)";
    }
}
