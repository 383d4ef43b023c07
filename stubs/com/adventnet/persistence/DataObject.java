// Stand-in for the maker's persistence framework (com.adventnet.persistence): rows per table (or per alias of a query),
// filtered, sorted and joined in memory, with the changes DataAccess.update writes back.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DataObject implements Cloneable, java.io.Serializable {

    /** Rows by lower-case table name or alias, in the order the tables came. */
    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    /** The aliases as the query named them, by lower-case key. */
    private LinkedHashMap<String, String> names = new LinkedHashMap<>();
    private List<Join> joins = new ArrayList<>();

    private static String key(String table) {
        return table.toLowerCase(Locale.ROOT);
    }

    private List<Row> rows(String table) {
        List<Row> list = tables.get(key(table));
        return list == null ? Collections.<Row>emptyList() : list;
    }

    Map<String, List<Row>> getTableRows() {
        return tables;
    }

    void setJoins(List<Join> joins) {
        this.joins = new ArrayList<>(joins);
    }

    /** Puts a row read from the database under the table name or alias of the query. */
    void addFetchedRow(String alias, Row row) {
        tables.computeIfAbsent(key(alias), k -> new ArrayList<>()).add(row);
        names.putIfAbsent(key(alias), alias);
    }

    /** The tables (or aliases) that hold rows. */
    public List getTableNames() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (!e.getValue().isEmpty()) {
                list.add(names.get(e.getKey()));
            }
        }
        return list;
    }

    public boolean containsTable(String table) throws DataAccessException {
        return !rows(table).isEmpty();
    }

    public boolean isEmpty() {
        for (List<Row> list : tables.values()) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The number of rows of the table, -1 when it has none. */
    public int size(String table) {
        int n = rows(table).size();
        return n == 0 ? -1 : n;
    }

    public Iterator getRows(String table) {
        return new ArrayList<>(rows(table)).iterator();
    }

    /** The rows of the table matching the criteria, which may name columns of joined tables. */
    public Iterator getRows(String table, Criteria criteria) throws DataAccessException {
        return matching(table, criteria, joins).iterator();
    }

    /** As getRows(table, criteria), following the given join to the other table's rows. */
    public Iterator getRows(String table, Criteria criteria, Join join) throws DataAccessException {
        return matching(table, criteria, Collections.singletonList(join)).iterator();
    }

    public Row getRow(String table) {
        List<Row> list = rows(table);
        return list.isEmpty() ? null : list.get(0);
    }

    public Row getRow(String table, Criteria criteria) throws DataAccessException {
        List<Row> list = matching(table, criteria, joins);
        return list.isEmpty() ? null : list.get(0);
    }

    public Row getRow(String table, Row row) throws DataAccessException {
        List<Row> list = related(row, table, joins);
        return list.isEmpty() ? null : list.get(0);
    }

    public Row getRow(String table, Row row, Join join) throws DataAccessException {
        List<Row> list = related(row, table, Collections.singletonList(join));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The first row of the table, or null when it has none. */
    public Row getFirstRow(String table) throws DataAccessException {
        return getRow(table);
    }

    /** The column's value in the first row of the table, or null. */
    public Object getFirstValue(String table, String column) throws DataAccessException {
        Row row = getRow(table);
        return row == null ? null : row.get(column);
    }

    /** The value of the 1-based column in the first row of the table, or null. */
    public Object getFirstValue(String table, int columnIndex) throws DataAccessException {
        Row row = getRow(table);
        return row == null ? null : row.get(columnIndex);
    }

    /** The column's value in the first row matching the criteria (all rows when null), or null. */
    public Object getValue(String table, String column, Criteria criteria) throws DataAccessException {
        Row row = criteria == null ? getRow(table) : getRow(table, criteria);
        return row == null ? null : row.get(column);
    }

    public Object getValue(String table, int columnIndex, Criteria criteria) throws DataAccessException {
        Row row = criteria == null ? getRow(table) : getRow(table, criteria);
        return row == null ? null : row.get(columnIndex);
    }

    /** The column's values in all rows of the table. */
    public Iterator get(String table, String column) throws DataAccessException {
        List<Object> values = new ArrayList<>();
        for (Row row : rows(table)) {
            values.add(row.get(column));
        }
        return values.iterator();
    }

    /** Sets the column in every row of the table. */
    public void set(String table, String column, Object value) throws DataAccessException {
        for (Row row : rows(table)) {
            row.set(column, value);
        }
    }

    /** Adds a row under its table; a row whose primary key another row of the table has is refused. */
    public void addRow(Row row) throws DataAccessException {
        Object[] pk = row.getPKValues();
        if (pk.length > 0 && !Arrays.asList(pk).contains(null)) {
            for (Row other : rows(row.getTableName())) {
                if (other != row && Arrays.equals(pk, other.getPKValues())) {
                    throw new DataAccessException("Duplicate primary key " + Arrays.asList(pk) + " in " + row.getTableName()); // No I18N
                }
            }
        }
        addFetchedRow(row.getTableName(), row);
    }

    /** Marks a changed row for update; a row not held here replaces the changed columns of the held row with its key. */
    public void updateRow(Row row) throws DataAccessException {
        for (List<Row> list : tables.values()) {
            for (Row held : list) {
                if (held == row) {
                    return;
                }
            }
        }
        for (Row held : rows(row.getTableName())) {
            if (Arrays.equals(held.getPKValues(), row.getPKValues())) {
                for (int i = row.getChangedColumns().nextSetBit(0); i >= 0; i = row.getChangedColumns().nextSetBit(i + 1)) {
                    held.set(i + 1, row.get(i + 1));
                }
                return;
            }
        }
        throw new DataAccessException("No row of " + row.getTableName() + " with key " + Arrays.asList(row.getPKValues())); // No I18N
    }

    public void sortRows(String table, SortColumn... sortColumns) throws DataAccessException {
        List<Row> list = tables.get(key(table));
        if (list == null) {
            return;
        }
        list.sort((a, b) -> {
            for (SortColumn sc : sortColumns) {
                int c = compareForSort(a.get(sc.getColumnName()), b.get(sc.getColumnName()), sc.isAscending());
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
    }

    /** PostgreSQL order: nulls last when ascending, first when descending. */
    private static int compareForSort(Object a, Object b, boolean ascending) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? 1 : -1) * (ascending ? 1 : -1);
        }
        Integer c = Matcher.compare(a, b);
        int r = c == null ? a.toString().compareTo(b.toString()) : c;
        return ascending ? r : -r;
    }

    /** Adds the rows of the other DataObject that this one does not hold yet (by primary key). */
    public void merge(DataObject other) throws DataAccessException {
        for (Map.Entry<String, List<Row>> e : other.tables.entrySet()) {
            List<Row> mine = tables.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
            names.putIfAbsent(e.getKey(), other.names.get(e.getKey()));
            for (Row row : e.getValue()) {
                boolean held = false;
                for (Row m : mine) {
                    held |= m == row || (m.getPKValues().length > 0 && Arrays.equals(m.getPKValues(), row.getPKValues()));
                }
                if (!held) {
                    mine.add(row);
                }
            }
        }
        for (Join j : other.joins) {
            if (!joins.contains(j)) {
                joins.add(j);
            }
        }
    }

    public void append(DataObject other) throws DataAccessException {
        merge(other);
    }

    /** The rows of this DataObject that the other has no row with the same values for. */
    public DataObject diff(DataObject other) throws DataAccessException {
        DataObject d = new WritableDataObject();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            for (Row row : e.getValue()) {
                boolean found = false;
                for (Row o : other.rows(e.getKey())) {
                    found |= row.sameValues(o);
                }
                if (!found) {
                    d.addFetchedRow(names.get(e.getKey()), row);
                }
            }
        }
        return d;
    }

    /** A new DataObject with copies of the table's rows matching the criteria (all when null). */
    public DataObject getDataObject(String table, Criteria criteria) throws DataAccessException {
        DataObject d = new WritableDataObject();
        for (Row row : criteria == null ? rows(table) : matching(table, criteria, joins)) {
            d.addFetchedRow(table, (Row) row.clone());
        }
        d.joins = new ArrayList<>(joins);
        return d;
    }

    /**
     * A new DataObject with a copy of the row and of the rows of the listed tables related to it. A row
     * this DataObject does not hold stands for the held rows of its table that have every value it sets.
     */
    public DataObject getDataObject(List tableNames, Row row) throws DataAccessException {
        DataObject d = new WritableDataObject();
        String from = keyOf(row);
        List<Row> base = heldRowsLike(row, from);
        for (Object t : tableNames) {
            String table = (String) t;
            List<Row> list = new ArrayList<>();
            for (Row b : base) {
                list.addAll(key(table).equals(from) ? Collections.singletonList(b) : related(b, table, joins));
            }
            for (Row r : list) {
                d.addFetchedRow(names.containsKey(key(table)) ? names.get(key(table)) : table, (Row) r.clone());
            }
        }
        d.joins = new ArrayList<>(joins);
        return d;
    }

    private List<Row> heldRowsLike(Row row, String from) {
        List<Row> like = new ArrayList<>();
        for (Row held : rows(from)) {
            if (held == row) {
                return Collections.singletonList(row);
            }
            boolean same = true;
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                same &= value == null || value.equals(held.get((String) column));
            }
            if (same) {
                like.add(held);
            }
        }
        return like;
    }

    // ---- in-memory criteria and joins

    private String keyOf(Row row) {
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            for (Row r : e.getValue()) {
                if (r == row) {
                    return e.getKey();
                }
            }
        }
        return key(row.getTableName());
    }

    private List<Row> matching(String table, Criteria criteria, List<Join> via) throws DataAccessException {
        List<Row> result = new ArrayList<>();
        String k = key(table);
        for (Row row : rows(table)) {
            if (criteria == null || new Matcher(column -> values(k, row, column, via)).matches(criteria)) {
                result.add(row);
            }
        }
        return result;
    }

    /** The values a column takes for a row of the table: its own, or those of the related rows of another table. */
    private List<Object> values(String k, Row row, Column column, List<Join> via) {
        String alias = column.getTableAlias();
        if (alias == null || key(alias).equals(k) || (key(alias).equals(key(row.getTableName())) && !tables.containsKey(key(alias)))) {
            return Collections.singletonList(row.get(column.getColumnName()));
        }
        List<Object> values = new ArrayList<>();
        for (Row r : reach(k, row, key(alias), via, new HashSet<>())) {
            values.add(r.get(column.getColumnName()));
        }
        return values;
    }

    private List<Row> related(Row row, String table, List<Join> via) {
        return row == null ? Collections.<Row>emptyList() : reach(keyOf(row), row, key(table), via, new HashSet<>());
    }

    /** The rows of table "to" reached from the row of "from" along the joins (or the foreign keys when there are none). */
    private List<Row> reach(String from, Row row, String to, List<Join> via, Set<String> visited) {
        if (from.equals(to)) {
            return Collections.singletonList(row);
        }
        visited.add(from);
        List<Row> result = new ArrayList<>();
        for (String[] edge : edges(via)) {
            // edge: table a, table b, then pairs of columns a.col, b.col
            for (int side = 0; side < 2; side++) {
                String here = edge[side];
                String next = edge[1 - side];
                if (!here.equals(from) || visited.contains(next)) {
                    continue;
                }
                for (Row candidate : rows(next)) {
                    boolean linked = true;
                    for (int i = 2; i + 1 < edge.length && linked; i += 2) {
                        Object a = row.get(edge[i + side]);
                        Object b = candidate.get(edge[i + 1 - side]);
                        linked = a != null && b != null && Integer.valueOf(0).equals(Matcher.compare(a, b));
                    }
                    if (linked) {
                        for (Row r : reach(next, candidate, to, via, visited)) {
                            if (!result.contains(r)) {
                                result.add(r);
                            }
                        }
                    }
                }
            }
        }
        visited.remove(from);
        return result;
    }

    private List<String[]> edges(List<Join> via) {
        List<String[]> edges = new ArrayList<>();
        for (Join j : via) {
            List<String> e = new ArrayList<>(Arrays.asList(key(j.getBaseTableAlias()), key(j.getReferencedTableAlias())));
            for (int i = 0; i < j.getBaseColumns().length; i++) {
                e.add(j.getBaseColumns()[i]);
                e.add(j.getReferencedColumns()[i]);
            }
            edges.add(e.toArray(new String[0]));
        }
        if (via.isEmpty()) {
            for (Map.Entry<String, List<Row>> t : tables.entrySet()) {
                if (t.getValue().isEmpty()) {
                    continue;
                }
                for (ForeignKeyDefinition fk : t.getValue().get(0).getDefinition().getForeignKeyList()) {
                    if (!tables.containsKey(fk.getMasterTableName())) {
                        continue;
                    }
                    List<String> e = new ArrayList<>(Arrays.asList(t.getKey(), fk.getMasterTableName()));
                    for (int i = 0; i < fk.getColumns().size(); i++) {
                        e.add(fk.getColumns().get(i));
                        e.add(fk.getMasterColumns().get(i));
                    }
                    edges.add(e.toArray(new String[0]));
                }
            }
        }
        return edges;
    }

    @Override
    public Object clone() {
        try {
            DataObject copy = (DataObject) super.clone();
            copy.tables = new LinkedHashMap<>();
            for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
                List<Row> list = new ArrayList<>();
                for (Row r : e.getValue()) {
                    list.add((Row) r.clone());
                }
                copy.tables.put(e.getKey(), list);
            }
            copy.names = new LinkedHashMap<>(names);
            copy.joins = new ArrayList<>(joins);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataObject {"); // No I18N
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            sb.append("\n  ").append(names.get(e.getKey())).append(": ").append(e.getValue());
        }
        return sb.append("\n}").toString();
    }
}
