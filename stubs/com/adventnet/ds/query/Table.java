// Stand-in for the maker's query API (com.adventnet.ds.query): a table of a query, with an optional alias.
package com.adventnet.ds.query;

import java.util.Objects;

public class Table implements Cloneable, java.io.Serializable {

    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && ((Table) o).tableName.equalsIgnoreCase(tableName) && ((Table) o).tableAlias.equalsIgnoreCase(tableAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName.toLowerCase(), tableAlias.toLowerCase());
    }

    @Override
    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
