// Stand-in for the maker's query filter (com.adventnet.db.api): tells whether a SQL text only reads.
package com.adventnet.db.api;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.select.Select;

public class FilterReadOnlyQueries {

    /** True when the text parses as one or more SELECT statements and nothing else. */
    public static boolean isReadOnly(String sql) {
        try {
            Statements statements = CCJSqlParserUtil.parseStatements(sql);
            if (statements.isEmpty()) {
                return false;
            }
            for (Statement st : statements) {
                if (!(st instanceof Select) || sql.matches("(?is).*\\binto\\b.*")) { // No I18N
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
