// Stand-in for the maker's table metadata (com.adventnet.db.persistence.metadata.util): table definitions read from the database, cached.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

    private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();

    /** The definition of the table (name in any case), or null if the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        String key = tableName.toLowerCase(Locale.ROOT);
        TableDefinition td = DEFINITIONS.get(key);
        if (td == null) {
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                td = read(con, key);
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot read the definition of table " + tableName, e); // No I18N
            }
            if (td != null) {
                DEFINITIONS.put(key, td);
            }
        }
        return td;
    }

    /** Forgets every definition, e.g. after the schema was loaded again. */
    public static void clear() {
        DEFINITIONS.clear();
    }

    private static TableDefinition read(Connection con, String table) throws SQLException {
        List<ColumnDefinition> columns = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT column_name, udt_name, column_default FROM information_schema.columns " // No I18N
                + "WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position")) { // No I18N
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.add(new ColumnDefinition(rs.getString(1).toUpperCase(Locale.ROOT), rs.getString(2), rs.getString(3)));
                }
            }
        }
        if (columns.isEmpty()) {
            return null;
        }
        List<String> pk = new ArrayList<>();
        List<ForeignKeyDefinition> fks = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT c.contype, c.conname, rc.relname, a.attname, ra.attname FROM pg_constraint c " // No I18N
                + "CROSS JOIN LATERAL unnest(c.conkey, coalesce(c.confkey, c.conkey)) WITH ORDINALITY AS k(att, ratt, ord) " // No I18N
                + "JOIN pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = k.att " // No I18N
                + "LEFT JOIN pg_class rc ON rc.oid = c.confrelid LEFT JOIN pg_attribute ra ON ra.attrelid = c.confrelid AND ra.attnum = k.ratt " // No I18N
                + "WHERE c.conrelid = to_regclass(?) AND c.contype IN ('p', 'f') ORDER BY c.contype DESC, c.conname, k.ord")) { // No I18N
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                String lastFk = null;
                while (rs.next()) {
                    if ("p".equals(rs.getString(1))) {
                        pk.add(rs.getString(4).toUpperCase(Locale.ROOT));
                        continue;
                    }
                    if (!rs.getString(2).equals(lastFk)) {
                        lastFk = rs.getString(2);
                        fks.add(new ForeignKeyDefinition(rs.getString(3)));
                    }
                    ForeignKeyDefinition fk = fks.get(fks.size() - 1);
                    fk.getColumns().add(rs.getString(4).toUpperCase(Locale.ROOT));
                    fk.getMasterColumns().add(rs.getString(5).toUpperCase(Locale.ROOT));
                }
            }
        }
        return new TableDefinition(table, columns, new PrimaryKeyDefinition(pk), fks);
    }
}
