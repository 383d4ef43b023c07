// Stand-in for the maker's table metadata (com.adventnet.db.persistence.metadata): columns, primary key and foreign keys of a table.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements java.io.Serializable {

    private final String tableName;
    private final List<ColumnDefinition> columns;
    private final PrimaryKeyDefinition primaryKey;
    private final List<ForeignKeyDefinition> foreignKeys;

    public TableDefinition(String tableName, List<ColumnDefinition> columns, PrimaryKeyDefinition primaryKey, List<ForeignKeyDefinition> foreignKeys) {
        this.tableName = tableName;
        this.columns = columns;
        this.primaryKey = primaryKey;
        this.foreignKeys = foreignKeys;
    }

    /** The table name as the database stores it (lower case). */
    public String getTableName() {
        return tableName;
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition cd : columns) {
            names.add(cd.getColumnName());
        }
        return names;
    }

    /** The column of that name in any case, or null. */
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columns) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }
}
