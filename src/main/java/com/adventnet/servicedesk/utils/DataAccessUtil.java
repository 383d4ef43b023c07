/*
 * Shared instance that passes reads, inserts, updates and deletes straight to DataAccess, and adds
 * one read over several tables that builds its own SelectQuery. For that read, get(List, Criteria)
 * walks the table list in order and asks getForeignKeyJoin for a left join from an earlier table.
 * getForeignKeyJoin reads the table definitions through getDefinition and MetaDataUtil. The order
 * of the list therefore decides which joins can be found.
 */
package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * The product's entry to the persistence layer: reads and writes DataObjects through DataAccess.
 */
public class DataAccessUtil {

    private static DataAccessUtil instance = null;

    public static synchronized DataAccessUtil getInstance() {
        if (instance == null) {
            instance = new DataAccessUtil();
        }
        return instance;
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    /** All columns of the table's rows that match; the criteria may name other tables, which are joined. */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    /**
     * The rows of the tables, the first one matching the criteria and the others joined to it
     * (left joins along their foreign keys), all columns.
     */
    public DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        // The first table is the base of the query, so an empty list fails here with
        // IndexOutOfBoundsException.
        String base = (String) tableNames.get(0);
        SelectQuery query = new SelectQueryImpl(Table.getTable(base));
        List<String> joined = new ArrayList<>();
        for (Object name : tableNames) {
            String table = (String) name;
            query.addSelectColumn(Column.getColumn(table, "*"));
            // Each later table must be linked by a foreign key to a table listed before it. For
            // [A, B, C], B is joined to A, and C to A or else to B, whichever is tried first with
            // a matching key; a table with no such link makes the whole read throw.
            if (!joined.isEmpty()) {
                query.addJoin(getForeignKeyJoin(joined, table));
            }
            joined.add(table);
        }
        query.setCriteria(criteria);
        return get(query);
    }

    /** A left join from one of the joined tables to the table, along a foreign key either way. */
    private Join getForeignKeyJoin(List<String> joined, String table) throws DataAccessException {
        // Earlier tables are tried in list order. For each of them, a foreign key held by the new
        // table is preferred over one held by the earlier table, and the join columns are swapped
        // to match so the earlier table's columns always come first.
        for (String from : joined) {
            for (ForeignKeyDefinition fk : getDefinition(table).getForeignKeyList()) {
                // Master table names are compared ignoring case, so the list may use a different
                // letter case from the metadata.
                if (fk.getMasterTableName().equalsIgnoreCase(from)) {
                    return new Join(from, table, fk.getMasterColumns().toArray(new String[0]), fk.getColumns().toArray(new String[0]), Join.LEFT_JOIN);
                }
            }
            for (ForeignKeyDefinition fk : getDefinition(from).getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(table)) {
                    return new Join(from, table, fk.getColumns().toArray(new String[0]), fk.getMasterColumns().toArray(new String[0]), Join.LEFT_JOIN);
                }
            }
        }
        throw new DataAccessException("No foreign key joins " + table + " to " + joined); // No I18N
    }

    private TableDefinition getDefinition(String table) throws DataAccessException {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table);
        // Turning a missing definition into DataAccessException keeps an unknown table name from
        // surfacing as a NullPointerException in getForeignKeyJoin.
        if (definition == null) {
            throw new DataAccessException("No such table: " + table); // No I18N
        }
        return definition;
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    /** Deletes the rows of the criteria's table that match. */
    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }
}
