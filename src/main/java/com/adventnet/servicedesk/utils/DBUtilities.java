/*
 * Gives one shared instance for single-table reads, connection handling and database product
 * details. The read helpers all go through getRows, which passes the table and criteria to
 * DataAccessUtil, and then take the first row, one column, or key/value pairs from the DataObject
 * it returns. getResultAsVectorOfHashtable differs: it builds its own SelectQuery so it can add
 * sorting and a row limit. Connections come from RelationalAPI, belong to the caller and are
 * released with closeQuietly.
 */
package com.adventnet.servicedesk.utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Short reads of one table, JDBC connections and facts about the database.
 */
public class DBUtilities {

    private static final Logger logger = Logger.getLogger(DBUtilities.class.getName());

    private static DBUtilities instance = null;

    /**
     * Synchronized so that two threads calling first at the same time still create only one
     * instance; every later call returns that same object.
     */
    public static synchronized DBUtilities getInstance() {
        if (instance == null) {
            instance = new DBUtilities();
        }
        return instance;
    }

    /** A new connection to the database; the purpose is only logged. The caller closes it. */
    public Connection getConnection(String purpose) throws SQLException {
        logger.log(Level.FINE, "Connection for {0}", purpose);
        return RelationalAPI.getInstance().getConnection();
    }

    /**
     * A failure on close is logged at FINE and swallowed, so this can run in finally blocks
     * without hiding the exception that got there first.
     */
    public static void closeQuietly(DataSet dataSet) {
        try {
            if (dataSet != null) {
                dataSet.close();
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Closing the data set failed", e);
        }
    }

    /** Closes a connection, statement or result set, ignoring null and failures. */
    public static void closeQuietly(AutoCloseable resource) {
        try {
            if (resource != null) {
                resource.close();
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Closing {0} failed", resource);
        }
    }

    private String getMetaData(boolean version) throws SQLException {
        // Each call opens a new connection and closes it through try-with-resources before
        // returning, so getDbName and getDbVersion each cost one connection.
        try (Connection connection = getConnection("Database details")) { // No I18N
            DatabaseMetaData meta = connection.getMetaData();
            return version ? meta.getDatabaseProductVersion() : meta.getDatabaseProductName();
        }
    }

    /** The database product, as PostgreSQL. */
    public String getDbName() throws SQLException {
        return getMetaData(false);
    }

    public String getDbVersion() throws SQLException {
        return getMetaData(true);
    }

    /** The matching rows of the table (all columns). */
    public DataObject getRows(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    /** The first matching row, or null. */
    public Row getTheFirstRow(String tableName, Criteria criteria) throws DataAccessException {
        DataObject dataObject = getRows(tableName, criteria);
        // containsTable is false when nothing matched; when several rows match, only the first row
        // the DataObject holds is returned.
        return dataObject.containsTable(tableName) ? dataObject.getFirstRow(tableName) : null;
    }

    /** The column's value in the first matching row, or null. */
    public Object getResultObject(String tableName, Criteria criteria, String column) throws DataAccessException {
        Row row = getTheFirstRow(tableName, criteria);
        // A null result means either that no row matched or that the column is null there; callers
        // cannot tell these two cases apart.
        return row == null ? null : row.get(column);
    }

    /** The column's values in the matching rows. */
    public Vector getResultVector(String tableName, Criteria criteria, String column) throws DataAccessException {
        Vector values = new Vector();
        // Values are collected in the order the DataObject returns its rows, with nulls included,
        // so there is one entry per matching row.
        for (Iterator it = getRows(tableName, criteria).getRows(tableName); it.hasNext();) {
            values.add(((Row) it.next()).get(column));
        }
        return values;
    }

    /** keyColumn value to valueColumn value for the matching rows (rows with a null key or value are left out). */
    public Hashtable getKeyValueListAsHashtable(String tableName, Criteria criteria, String keyColumn, String valueColumn) throws DataAccessException {
        Hashtable table = new Hashtable();
        for (Iterator it = getRows(tableName, criteria).getRows(tableName); it.hasNext();) {
            Row row = (Row) it.next();
            // Hashtable throws NullPointerException on a null key or value, which is why this
            // check is needed; when two rows share a key, the later row's value replaces the
            // earlier one.
            if (row.get(keyColumn) != null && row.get(valueColumn) != null) {
                table.put(row.get(keyColumn), row.get(valueColumn));
            }
        }
        return table;
    }

    public Vector getResultAsVectorOfHashtable(String tableName, Criteria criteria) throws DataAccessException {
        // Passes no sort column, ascending order and a limit of -1, so every matching row is
        // returned, unsorted.
        return getResultAsVectorOfHashtable(tableName, criteria, null, true, -1);
    }

    /**
     * The matching rows, each as column name to value (null values left out), sorted by
     * sortColumn when given, at most limit rows (-1: all).
     */
    public Vector getResultAsVectorOfHashtable(String tableName, Criteria criteria, String sortColumn, boolean ascending, int limit) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        if (sortColumn != null) {
            query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), ascending));
        }
        // Zero and negative limits both skip the range, so they behave like -1 and return all
        // rows.
        if (limit > 0) {
            query.setRange(new Range(1, limit));
        }
        Vector rows = new Vector();
        for (Iterator it = DataAccessUtil.getInstance().get(query).getRows(tableName); it.hasNext();) {
            Row row = (Row) it.next();
            Hashtable values = new Hashtable();
            for (Iterator cols = row.getColumns().iterator(); cols.hasNext();) {
                String column = (String) cols.next();
                // Null column values are skipped because Hashtable cannot store them, so a caller
                // looking up such a column finds no key rather than a null value.
                if (row.get(column) != null) {
                    values.put(column, row.get(column));
                }
            }
            rows.add(values);
        }
        return rows;
    }
}
