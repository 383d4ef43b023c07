// Stand-in for the maker's persistence framework (com.adventnet.persistence): reads DataObjects with SELECTs and writes
// their added and changed rows back over JDBC (parents before children); a write drops the cache entries of its tables.
// Reads, updates and deletes of a table with a HELPDESKID keep to the thread's helpdesk and the shared rows (HELPDESKID
// NULL), unless run through forAllHelpdesks.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.SQLGenerator;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.mdh.MDHThreadLocal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataAccess {

    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

    /** True while the thread runs a call of forAllHelpdesks. */
    private static final ThreadLocal<Boolean> ALL_HELPDESKS = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public interface Call<T> {
        T call() throws DataAccessException;
    }

    /** Runs the call over the rows of every helpdesk: its reads, updates and deletes keep to no helpdesk. */
    public static <T> T forAllHelpdesks(Call<T> call) throws DataAccessException {
        Boolean was = ALL_HELPDESKS.get();
        ALL_HELPDESKS.set(Boolean.TRUE);
        try {
            return call.call();
        } finally {
            ALL_HELPDESKS.set(was);
        }
    }

    /** The criteria and, when the table has a HELPDESKID, its rows of the thread's helpdesk or of none (the shared ones). */
    private static Criteria helpdeskScoped(Criteria criteria, String tableName, String alias) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (ALL_HELPDESKS.get() || td == null || td.getColumnDefinitionByName("HELPDESKID") == null) { // No I18N
            return criteria;
        }
        Criteria helpdesk = new Criteria(Column.getColumn(alias, "HELPDESKID"), new Object[] {MDHThreadLocal.getHelpdesk(), null}, QueryConstants.IN); // No I18N
        return criteria == null ? helpdesk : criteria.and(helpdesk);
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Runs the query and puts each result row's values into one Row per table alias (no duplicates; a table with no match is left out). */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        SelectQuery q = (SelectQuery) query.clone();
        List tables = q.getTableList();
        for (Object t : tables) {
            q.setCriteria(helpdeskScoped(q.getCriteria(), ((Table) t).getTableName(), ((Table) t).getTableAlias()));
        }
        if (q.getSelectColumns().isEmpty()) {
            for (Object t : tables) {
                q.addSelectColumn(Column.getColumn(((Table) t).getTableAlias(), "*"));
            }
        }
        if (q.getGroupByColumns().isEmpty() && !q.isDistinct()) {
            // the keys and join columns too, so rows are told apart and joins can be followed in memory
            for (Object t : tables) {
                TableDefinition td = definition(((Table) t).getTableName());
                for (String pk : td.getPrimaryKey().getColumnList()) {
                    q.addSelectColumn(Column.getColumn(((Table) t).getTableAlias(), pk));
                }
            }
            for (Object o : q.getJoins()) {
                Join j = (Join) o;
                for (int i = 0; i < j.getBaseColumns().length; i++) {
                    q.addSelectColumn(Column.getColumn(j.getBaseTableAlias(), j.getBaseColumns()[i]));
                    q.addSelectColumn(Column.getColumn(j.getReferencedTableAlias(), j.getReferencedColumns()[i]));
                }
            }
        }
        List<Column> selected = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        DataObject dobj = new WritableDataObject();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            String sql = SQLGenerator.getSelectSQL(q, values, selected);
            LOGGER.log(Level.FINE, "{0} {1}", new Object[]{sql, values}); // No I18N
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                SQLGenerator.bind(ps, values);
                try (ResultSet rs = ps.executeQuery()) {
                    Map<String, Map<List<Object>, Row>> seen = new HashMap<>();
                    while (rs.next()) {
                        for (Object t : tables) {
                            Table table = (Table) t;
                            Row row = new Row(table.getTableName(), true);
                            boolean any = false;
                            for (int i = 0; i < selected.size(); i++) {
                                Column c = selected.get(i);
                                if (c.getClass() == Column.class && table.getTableAlias().equalsIgnoreCase(c.getTableAlias())) {
                                    Object v = rs.getObject(i + 1);
                                    any |= v != null;
                                    row.load(c.getColumnName(), v);
                                }
                            }
                            if (!any) {
                                continue;
                            }
                            row.markPersisted();
                            Object[] pk = row.getPKValues();
                            List<Object> key = Arrays.asList(pk.length > 0 && !Arrays.asList(pk).contains(null) ? pk : row.valuesForKey());
                            if (seen.computeIfAbsent(table.getTableAlias().toLowerCase(Locale.ROOT), k -> new HashMap<>()).putIfAbsent(key, row) == null) {
                                dobj.addFetchedRow(table.getTableAlias(), row);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new DataAccessException("Cannot read " + query, e); // No I18N
        }
        dobj.setJoins(q.getJoins());
        return dobj;
    }

    /** All columns of the table's rows matching the criteria; other tables the criteria names are joined along their foreign keys. */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        joinNamedTables(sq, tableName, criteria);
        sq.setCriteria(criteria);
        DataObject all = get(sq);
        return all.getDataObject(tableName, null);
    }

    /** Adds inner joins from the table to every other table the criteria names, along a foreign key either way. */
    private static void joinNamedTables(SelectQuery sq, String tableName, Criteria criteria) throws DataAccessException {
        Set<String> wanted = new LinkedHashSet<>();
        collectTables(criteria, wanted);
        List<String> joined = new ArrayList<>(Collections.singletonList(tableName));
        wanted.removeIf(t -> t.equalsIgnoreCase(tableName));
        boolean progress = true;
        while (!wanted.isEmpty() && progress) {
            progress = false;
            for (String t : new ArrayList<>(wanted)) {
                for (String from : new ArrayList<>(joined)) {
                    Join j = joinAlongForeignKey(from, t);
                    if (j != null) {
                        sq.addJoin(j);
                        joined.add(t);
                        wanted.remove(t);
                        progress = true;
                        break;
                    }
                }
            }
        }
        if (!wanted.isEmpty()) {
            throw new DataAccessException("No foreign key joins " + tableName + " to " + wanted); // No I18N
        }
    }

    private static void collectTables(Criteria c, Set<String> tables) {
        if (c == null) {
            return;
        }
        if (c.getOperator() != null) {
            collectTables(c.getLeftCriteria(), tables);
            collectTables(c.getRightCriteria(), tables);
        } else if (c.getColumn().getTableAlias() != null) {
            tables.add(c.getColumn().getTableAlias());
        }
    }

    private static Join joinAlongForeignKey(String from, String to) throws DataAccessException {
        for (ForeignKeyDefinition fk : definition(from).getForeignKeyList()) {
            if (fk.getMasterTableName().equalsIgnoreCase(to)) {
                return new Join(from, to, fk.getColumns().toArray(new String[0]), fk.getMasterColumns().toArray(new String[0]), Join.INNER_JOIN);
            }
        }
        for (ForeignKeyDefinition fk : definition(to).getForeignKeyList()) {
            if (fk.getMasterTableName().equalsIgnoreCase(from)) {
                return new Join(from, to, fk.getMasterColumns().toArray(new String[0]), fk.getColumns().toArray(new String[0]), Join.INNER_JOIN);
            }
        }
        return null;
    }

    private static TableDefinition definition(String tableName) throws DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td == null) {
            throw new DataAccessException("No such table: " + tableName); // No I18N
        }
        return td;
    }

    /** Inserts the rows not yet in the database; their generated keys are already set, defaults come back into them. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return write(dataObject, false);
    }

    /** Writes the DataObject's changes: added rows, then changed rows. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return write(dataObject, true);
    }

    private static DataObject write(DataObject dobj, boolean withChanges) throws DataAccessException {
        List<Row> rows = new ArrayList<>();
        for (List<Row> list : dobj.getTableRows().values()) {
            rows.addAll(list);
        }
        List<String> order = parentsFirst(rows);
        Set<String> written = new LinkedHashSet<>();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            boolean own = con.getAutoCommit(); // false in the thread's transaction, which commits or rolls back
            con.setAutoCommit(false);
            try {
                for (String table : order) {
                    for (Row row : rows) {
                        if (!row.isPersisted() && row.getDefinition().getTableName().equals(table)) {
                            insert(con, row);
                            written.add(row.getTableName());
                        }
                    }
                }
                if (withChanges) {
                    for (String table : order) {
                        for (Row row : rows) {
                            if (row.isPersisted() && !row.getChangedColumns().isEmpty() && row.getDefinition().getTableName().equals(table)) {
                                updateByKey(con, row);
                                written.add(row.getTableName());
                            }
                        }
                    }
                }
                if (own) {
                    con.commit();
                }
            } catch (SQLException e) {
                if (own) {
                    con.rollback();
                }
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot write " + written + ": " + e.getMessage(), e); // No I18N
        }
        for (Row row : rows) {
            row.markPersisted();
        }
        tablesWritten(new ArrayList<>(written));
        return dobj;
    }

    /** The tables of the rows (database names), each after the tables its foreign keys point to. */
    private static List<String> parentsFirst(List<Row> rows) {
        Map<String, TableDefinition> defs = new LinkedHashMap<>();
        for (Row r : rows) {
            defs.putIfAbsent(r.getDefinition().getTableName(), r.getDefinition());
        }
        List<String> order = new ArrayList<>();
        while (order.size() < defs.size()) {
            int before = order.size();
            for (TableDefinition td : defs.values()) {
                if (order.contains(td.getTableName())) {
                    continue;
                }
                boolean ready = true;
                for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                    String master = fk.getMasterTableName();
                    ready &= master.equals(td.getTableName()) || !defs.containsKey(master) || order.contains(master);
                }
                if (ready) {
                    order.add(td.getTableName());
                }
            }
            if (order.size() == before) {
                for (String t : defs.keySet()) {
                    if (!order.contains(t)) {
                        order.add(t);
                    }
                }
            }
        }
        return order;
    }

    private static void insert(Connection con, Row row) throws SQLException {
        List<String> names = row.getDefinition().getColumnNames();
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            Object v = row.get(i + 1);
            if (v != null) {
                cols.append(cols.length() > 0 ? ", " : "").append(SQLGenerator.name(names.get(i)));
                marks.append(marks.length() > 0 ? ", ?" : "?");
                values.add(v);
            }
        }
        String sql = "INSERT INTO " + SQLGenerator.name(row.getTableName()) // No I18N
                + (values.isEmpty() ? " DEFAULT VALUES" : " (" + cols + ") VALUES (" + marks + ")") + " RETURNING *"; // No I18N
        LOGGER.log(Level.FINE, "{0} {1}", new Object[]{sql, values});
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            SQLGenerator.bind(ps, values);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    if (row.get(md.getColumnName(i)) == null) {
                        row.load(md.getColumnName(i), rs.getObject(i));
                    }
                }
            }
        }
    }

    /** " WHERE pk1 = ? AND ..." with the row's key as read (all read values when the table has no key). */
    private static String whereKey(Row row, List<Object> values) {
        List<String> pk = row.getDefinition().getPrimaryKey().getColumnList();
        List<String> cols = pk.isEmpty() ? row.getDefinition().getColumnNames() : pk;
        StringBuilder sb = new StringBuilder();
        for (String c : cols) {
            Object v = row.isPersisted() ? row.getOriginalValue(c) : row.get(c);
            if (v == null && pk.isEmpty()) {
                continue;
            }
            sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(SQLGenerator.name(c)).append(" = ?"); // No I18N
            values.add(v);
        }
        return sb.toString();
    }

    private static int updateByKey(Connection con, Row row) throws SQLException {
        List<Object> values = new ArrayList<>();
        StringBuilder sb = new StringBuilder("UPDATE ").append(SQLGenerator.name(row.getTableName())).append(" SET "); // No I18N
        BitSet changed = row.getChangedColumns();
        List<String> names = row.getDefinition().getColumnNames();
        for (int i = changed.nextSetBit(0), n = 0; i >= 0; i = changed.nextSetBit(i + 1), n++) {
            sb.append(n > 0 ? ", " : "").append(SQLGenerator.name(names.get(i))).append(" = ?");
            values.add(row.get(i + 1));
        }
        sb.append(whereKey(row, values));
        return execute(con, sb.toString(), values);
    }

    private static int deleteByKey(Connection con, Row row) throws SQLException {
        List<Object> values = new ArrayList<>();
        return execute(con, "DELETE FROM " + SQLGenerator.name(row.getTableName()) + whereKey(row, values), values); // No I18N
    }

    private static int execute(Connection con, String sql, List<Object> values) throws SQLException {
        LOGGER.log(Level.FINE, "{0} {1}", new Object[]{sql, values});
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            SQLGenerator.bind(ps, values);
            return ps.executeUpdate();
        }
    }

    /** Runs one statement on its own connection and drops the cache entries of the table. */
    private static int execute(String table, String sql, List<Object> values) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            int n = execute(con, sql, values);
            tablesWritten(Collections.singletonList(table));
            return n;
        } catch (SQLException e) {
            throw new DataAccessException("Cannot write " + table + ": " + e.getMessage(), e); // No I18N
        }
    }

    /** Sets the columns of the rows matching the criteria. */
    public static int update(UpdateQuery query) throws DataAccessException {
        String table = query.getTableName();
        TableDefinition td = definition(table);
        List<Object> values = new ArrayList<>();
        StringBuilder sb = new StringBuilder("UPDATE ").append(SQLGenerator.name(table)).append(" SET "); // No I18N
        int n = 0;
        for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
            sb.append(n++ > 0 ? ", " : "").append(SQLGenerator.name(e.getKey())).append(" = ?");
            values.add(td.getColumnDefinitionByName(e.getKey()) == null ? e.getValue() : td.getColumnDefinitionByName(e.getKey()).convert(e.getValue()));
        }
        Criteria criteria = helpdeskScoped(query.getCriteria(), table, table);
        try {
            if (criteria != null) {
                sb.append(" WHERE ").append(SQLGenerator.getConditionSQL(table, criteria, values)); // No I18N
            }
        } catch (Exception e) {
            throw new DataAccessException("Cannot build the update of " + table, e); // No I18N
        }
        return execute(table, sb.toString(), values);
    }

    /** Deletes the rows of the criteria's table (the table of its first column) that match. */
    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria first = criteria;
        while (first.getOperator() != null) {
            first = first.getLeftCriteria();
        }
        return delete(first.getColumn().getTableAlias(), criteria);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return delete(query.getTableName(), query.getCriteria());
    }

    private static int delete(String table, Criteria given) throws DataAccessException {
        Criteria criteria = helpdeskScoped(given, table, table);
        List<Object> values = new ArrayList<>();
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(SQLGenerator.name(table)); // No I18N
        try {
            if (criteria != null) {
                sb.append(" WHERE ").append(SQLGenerator.getConditionSQL(table, criteria, values)); // No I18N
            }
        } catch (Exception e) {
            throw new DataAccessException("Cannot build the delete of " + table, e); // No I18N
        }
        return execute(table, sb.toString(), values);
    }

    /** Deletes the row with the row's primary key. */
    public static void delete(Row row) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            deleteByKey(con, row);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot delete " + row, e); // No I18N
        }
        tablesWritten(Collections.singletonList(row.getTableName()));
    }

    private static void tablesWritten(List<String> tables) {
        if (!tables.isEmpty() && CacheManager.isCreated()) {
            CacheManager.getCacheRepository().removeCachedData(tables);
            // and again when the thread's transaction ends: others may have cached the rows as they were before
            RelationalAPI.getInstance().atTransactionEnd(() -> CacheManager.getCacheRepository().removeCachedData(tables));
        }
    }
}
