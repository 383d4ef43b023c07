// Stand-in for the maker's query API (com.adventnet.ds.query): a column of a query, "*" meaning all columns of its table.
package com.adventnet.ds.query;

import java.util.Objects;

public class Column implements Cloneable, java.io.Serializable {

    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String dataType;
    private int type = java.sql.Types.OTHER;
    private int columnIndex = -1;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    /** A SQL function over the arguments (Columns, values or Function.ReservedParameter). */
    public static Function createFunction(String name, Object[] args) {
        return new Function(name, args);
    }

    public static Column createOperation(Operation.operationType op, Object left, Object right) {
        return new Operation(op, left, right);
    }

    public Column count() {
        return new Function("COUNT", new Object[]{this});
    }

    public Column maximum() {
        return new Function("MAX", new Object[]{this});
    }

    public Column average() {
        return new Function("AVG", new Object[]{this});
    }

    public Column distinct() {
        return new Function("DISTINCT", new Object[]{this});
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && toString().equalsIgnoreCase(o.toString())
                && Objects.equals(columnAlias, ((Column) o).columnAlias);
    }

    @Override
    public int hashCode() {
        return toString().toLowerCase().hashCode();
    }

    /** "alias.COLUMN", the form callers splice into SQL text and read results by. */
    @Override
    public String toString() {
        return tableAlias == null ? columnName : tableAlias + "." + columnName;
    }
}
