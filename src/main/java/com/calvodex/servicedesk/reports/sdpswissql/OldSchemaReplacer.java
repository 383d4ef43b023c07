/*
 * Parses a query report, looks up each table it reads in MDHSettings and renames the tables whose
 * current per-helpdesk name differs. Callers construct it with the query, call replace once, then
 * read isReplaced and newQuery.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.mdh.MDHSettings;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * Rewrites a query report written against the old table names: a table that is now kept per
 * helpdesk is renamed to the current helpdesk's table (MDHSettings.getDynamicTableName). When a
 * name changed, isReplaced is true and newQuery holds the rewritten query.
 */
public class OldSchemaReplacer {

    private static final Logger logger = Logger.getLogger(OldSchemaReplacer.class.getName());

    public boolean isReplaced = false;
    /**
     * Starts as the original query, so callers get usable SQL even when nothing was renamed.
     */
    public String newQuery = null;
    private String query = null;

    public OldSchemaReplacer(String query) {
        this.query = query;
        this.newQuery = query;
    }

    /**
     * A query that fails to parse throws from here, and both fields keep their initial values.
     */
    public OldSchemaReplacer replace() throws Exception {
        Statement statement = CCJSqlParserUtil.parse(query);
        TablesNamesFinder renamer = new TablesNamesFinder() {
            @Override
            public void visit(Table table) {
                super.visit(table);
                String name = FromTableFetcher.unquote(table.getName());
                try {
                    String current = MDHSettings.getInstance().getDynamicTableName(name);
                    // A name that differs only in letter case is not treated as a rename.
                    if (current != null && !current.equalsIgnoreCase(name)) {
                        table.setName(current);
                        isReplaced = true;
                    }
                } catch (Exception e) {
                    logger.log(Level.FINE, "Report :: No current table for {0}", name); //No I18N
                }
            }
        };
        renamer.getTables(statement);
        if (isReplaced) {
            // SQL is regenerated only after a rename, so an unchanged query keeps its original
            // text.
            newQuery = statement.toString();
        }
        // Returning this lets a caller chain construction, replace and a read of newQuery.
        return this;
    }
}
