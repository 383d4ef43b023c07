/*
 * Runs JSqlParser's table finder over the select of a parsed query, recording every table name
 * with its surrounding quotes stripped and filling an alias-to-table map. Names collect in a
 * per-thread set that all instances on that thread share, so callers must clear it before each
 * fetch.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * Collects the tables a query reads (FROM lists, joins and sub-queries alike) and the aliases it
 * gives them. The table list is kept per thread: clearFromTables empties it before a new query is fetched.
 */
public class FromTableFetcher {

    /**
     * A LinkedHashSet keeps first-seen order and drops repeats. The set outlives the instance and
     * keeps growing across fetches until clearFromTables is called.
     */
    private static final ThreadLocal<Set<Object>> fromTables = ThreadLocal.withInitial(LinkedHashSet::new);

    /**
     * Table alias as written in the query -> table name.
     */
    public Map<String, String> aliasMap = new HashMap<String, String>();

    public FromTableFetcher(SelectQueryStatement statement) {
        TablesNamesFinder finder = new TablesNamesFinder() {
            @Override
            public void visit(Table table) {
                // The super call keeps the finder's own visiting and collection running.
                super.visit(table);
                String name = unquote(table.getName());
                fromTables.get().add(name);
                if (table.getAlias() != null) {
                    // A repeated alias overwrites its earlier entry.
                    aliasMap.put(unquote(table.getAlias().getName()), name);
                }
            }
        };
        finder.getTables((Statement) statement.getSelect());
    }

    public static void clearFromTables() {
        fromTables.get().clear();
    }

    /**
     * Returns the live per-thread set, not a copy, so a later fetch or clear changes what the
     * caller holds.
     */
    public Set<Object> getFromTablesList() {
        return fromTables.get();
    }

    static String unquote(String name) {
        // Strips one matching pair of double quotes, brackets or backticks: "WorkOrder" and
        // [WorkOrder] both become WorkOrder. The length check leaves a lone quote character as it
        // is.
        if (name != null && name.length() > 1 && ((name.startsWith("\"") && name.endsWith("\"")) || (name.startsWith("[") && name.endsWith("]")) || (name.startsWith("`") && name.endsWith("`")))) { //No I18N
            return name.substring(1, name.length() - 1);
        }
        return name;
    }
}
