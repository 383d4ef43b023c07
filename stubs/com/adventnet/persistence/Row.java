// Stand-in for the maker's persistence framework (com.adventnet.persistence): one row of a table, its values typed as the columns say.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public class Row implements Cloneable, java.io.Serializable {

    private final String tableName;
    private final TableDefinition definition;
    private Object[] values;
    private Object[] originalValues;
    private BitSet changed = new BitSet();
    private boolean persisted;

    /**
     * A new row; a primary key column fed by a sequence gets its next value at once, and the
     * HELPDESKID of a per-helpdesk table the thread's helpdesk (the caller may set another).
     */
    public Row(String tableName) {
        this(tableName, false);
        for (String pk : definition.getPrimaryKey().getColumnList()) {
            ColumnDefinition cd = definition.getColumnDefinitionByName(pk);
            if (cd.getSequence() != null) {
                values[index(pk)] = cd.convert(nextValue(cd.getSequence()));
                changed.set(index(pk));
            }
        }
        if (index("HELPDESKID") >= 0) { // No I18N
            set("HELPDESKID", com.calvodex.mdh.MDHThreadLocal.getHelpdesk()); // No I18N
        }
    }

    Row(String tableName, boolean persisted) {
        this.tableName = tableName;
        this.definition = MetaDataUtil.getTableDefinitionByName(tableName);
        if (definition == null) {
            throw new IllegalArgumentException("No such table: " + tableName); // No I18N
        }
        this.values = new Object[definition.getColumnList().size()];
        this.originalValues = values.clone();
        this.persisted = persisted;
    }

    private static long nextValue(String sequence) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT nextval(?)")) { // No I18N
            ps.setString(1, sequence);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot take a value of " + sequence, e); // No I18N
        }
    }

    private int index(String columnName) {
        List<ColumnDefinition> cols = definition.getColumnList();
        for (int i = 0; i < cols.size(); i++) {
            if (cols.get(i).getColumnName().equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }

    public String getTableName() {
        return tableName;
    }

    TableDefinition getDefinition() {
        return definition;
    }

    /** The column names, upper case, in table order. */
    public List getColumns() {
        return definition.getColumnNames();
    }

    /** The value of the column, or null for a column the table does not have. */
    public Object get(String columnName) {
        int i = index(columnName);
        return i < 0 ? null : values[i];
    }

    /** The value of the column at the 1-based index. */
    public Object get(int columnIndex) {
        return values[columnIndex - 1];
    }

    public void set(String columnName, Object value) {
        int i = index(columnName);
        if (i < 0) {
            throw new IllegalArgumentException("No column " + columnName + " in " + tableName); // No I18N
        }
        set(i + 1, value);
    }

    public void set(int columnIndex, Object value) {
        values[columnIndex - 1] = definition.getColumnList().get(columnIndex - 1).convert(value);
        changed.set(columnIndex - 1);
    }

    public String getString(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v.toString();
    }

    public Long getLong(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
    }

    public Integer getInt(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString());
    }

    public Boolean getBoolean(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString())); // No I18N
    }

    /** The value as it was read from the database (or last written to it). */
    public Object getOriginalValue(String columnName) {
        int i = index(columnName);
        return i < 0 ? null : originalValues[i];
    }

    boolean isPersisted() {
        return persisted;
    }

    /** Columns set since the row was read or written. */
    BitSet getChangedColumns() {
        return changed;
    }

    /** Puts a value read from the database. */
    void load(String columnName, Object value) {
        int i = index(columnName);
        if (i >= 0) {
            values[i] = definition.getColumnList().get(i).convert(value);
            originalValues[i] = values[i];
        }
    }

    /** The row now matches the database. */
    void markPersisted() {
        persisted = true;
        originalValues = values.clone();
        changed = new BitSet();
    }

    /** The values of the primary key columns. */
    Object[] getPKValues() {
        List<String> pk = definition.getPrimaryKey().getColumnList();
        Object[] v = new Object[pk.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = get(pk.get(i));
        }
        return v;
    }

    /** All values, to tell apart rows of a table without a key. */
    Object[] valuesForKey() {
        return values.clone();
    }

    @Override
    public Object clone() {
        try {
            Row copy = (Row) super.clone();
            copy.values = values.clone();
            copy.originalValues = originalValues.clone();
            copy.changed = (BitSet) changed.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Same table and same values. */
    boolean sameValues(Row other) {
        return other.tableName.equalsIgnoreCase(tableName) && Arrays.equals(values, other.values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(tableName).append(" {");
        List<String> names = definition.getColumnNames();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                sb.append(' ').append(names.get(i)).append('=').append(values[i]);
            }
        }
        return sb.append(" }").toString();
    }
}
