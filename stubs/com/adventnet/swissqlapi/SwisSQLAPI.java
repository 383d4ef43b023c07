// Stand-in for the maker's SQL parsing library (com.adventnet.swissqlapi): parses with JSqlParser and hands back the statement.
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;

public class SwisSQLAPI {

    private final String sql;

    public SwisSQLAPI(String sql) {
        this.sql = sql;
    }

    /** Parses the SQL; only SELECT statements are handed back, anything else is an error. */
    public SelectQueryStatement parse() throws Exception {
        Statement statement = CCJSqlParserUtil.parse(sql);
        if (!(statement instanceof Select)) {
            throw new Exception("Not a SELECT statement: " + sql); // No I18N
        }
        return new SelectQueryStatement((Select) statement);
    }
}
