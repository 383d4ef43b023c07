// Stand-in for the maker's SQL parsing library (com.adventnet.swissqlapi): a column reference, names as written.
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.schema.Column;

public class TableColumn {

    private final Column column;

    TableColumn(Column column) {
        this.column = column;
    }

    /** The qualifier (table name or alias) as written, quotes kept; null when the column is unqualified. */
    public String getTableName() {
        return column.getTable() == null ? null : column.getTable().getName();
    }

    public String getColumnName() {
        return column.getColumnName();
    }
}
