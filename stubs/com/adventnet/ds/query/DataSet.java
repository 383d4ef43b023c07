// Stand-in for the maker's query API (com.adventnet.ds.query): a forward-only result of a query, read by column name or 1-based index.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {

    private final ResultSet rs;
    private final Statement stmt;

    public DataSet(ResultSet rs, Statement stmt) {
        this.rs = rs;
        this.stmt = stmt;
    }

    public boolean next() throws SQLException {
        return rs.next();
    }

    public int getColumnCount() throws SQLException {
        return rs.getMetaData().getColumnCount();
    }

    public String getColumnName(int index) throws SQLException {
        return rs.getMetaData().getColumnLabel(index);
    }

    public Object getValue(String columnName) throws SQLException {
        return rs.getObject(columnName);
    }

    public Object getValue(int index) throws SQLException {
        return rs.getObject(index);
    }

    public String getAsString(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v.toString();
    }

    public String getString(String columnName) throws SQLException {
        Object v = getValue(columnName);
        return v == null ? null : v.toString();
    }

    /** As JDBC reads it: 0 for SQL NULL. */
    public Long getLong(String columnName) throws SQLException {
        Object v = getValue(columnName);
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Long getAsLong(String columnName) throws SQLException {
        return getLong(columnName);
    }

    /** As JDBC reads it: false for SQL NULL. */
    public Boolean getAsBoolean(String columnName) throws SQLException {
        Object v = getValue(columnName);
        return v == null ? Boolean.FALSE : v instanceof Boolean ? (Boolean) v : Boolean.valueOf("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString())); // No I18N
    }

    public void close() throws SQLException {
        try {
            rs.close();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }
}
