/*
 * Decorates a driver's ResultSetMetaData for Jasper. getColumnName answers with the column label,
 * and in list-view export mode getColumnClassName always answers java.lang.String. Every other
 * call passes unchanged to the wrapped metadata, so counts, types and flags stay the driver's own.
 */
package com.adventnet.servicedesk.reports.utils;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The columns of a query report as the report designs use them: a column is named by its label
 * (the alias the query gives it) whatever the driver calls it, and in a list-view export, whose
 * values are handed over as shown, every column holds text.
 */
public class SDMetaDataWrapper implements ResultSetMetaData {

    private ResultSetMetaData rsm;
    private boolean fromListViewExport;

    public SDMetaDataWrapper(ResultSetMetaData rsm, Boolean fromListViewExport) {
        this.rsm = rsm;
        // Boolean.TRUE.equals turns a null flag into false instead of failing on unboxing.
        this.fromListViewExport = Boolean.TRUE.equals(fromListViewExport);
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        // The label is the alias from the query, so for SELECT t.TITLE AS Subject a field named
        // Subject matches, whatever name the driver gives the column.
        return rsm.getColumnLabel(column);
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        // Only the declared class changes; the values themselves are read from the result set as
        // they are.
        return fromListViewExport ? "java.lang.String" : rsm.getColumnClassName(column); //No I18N
    }

    @Override
    public int getColumnCount() throws SQLException {
        return rsm.getColumnCount();
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        return rsm.isAutoIncrement(column);
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return rsm.isCaseSensitive(column);
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        return rsm.isSearchable(column);
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        return rsm.isCurrency(column);
    }

    @Override
    public int isNullable(int column) throws SQLException {
        return rsm.isNullable(column);
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return rsm.isSigned(column);
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return rsm.getColumnDisplaySize(column);
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return rsm.getColumnLabel(column);
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return rsm.getSchemaName(column);
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return rsm.getPrecision(column);
    }

    @Override
    public int getScale(int column) throws SQLException {
        return rsm.getScale(column);
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return rsm.getTableName(column);
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        return rsm.getCatalogName(column);
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return rsm.getColumnType(column);
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return rsm.getColumnTypeName(column);
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return rsm.isReadOnly(column);
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        return rsm.isWritable(column);
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return rsm.isDefinitelyWritable(column);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // unwrap and isWrapperFor ask the wrapped metadata, so an unwrapped object reports the
        // driver's names and classes, not the label and String answers given here.
        return rsm.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return rsm.isWrapperFor(iface);
    }
}
